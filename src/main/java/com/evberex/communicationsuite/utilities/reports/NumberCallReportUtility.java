/*
 * Builds SQL fragments and column metadata for number-based call reports from a
 * CallListReportNuxtRequest. Static helpers produce WHERE conditions, extra GROUP BY columns,
 * row-detail CASE expressions and LEFT JOINs, each chosen by the request's detail type and a
 * call-direction string. The static key-to-SQL maps translate column keys into SQL column names.
 * setAppLevelAdjustments edits a ReportMetaDataEntity's attribute list in place: it may clear the
 * request's detail, applies widths, filters, formats and alignment, inserts pivot and custom
 * columns, and localizes texts through a ResourceBundle. getCallMetaName and getNumberMetaName
 * choose a localized report title from the detail and the custom date column.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.grid.number.NumberAllCallNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring creates this bean through the Lombok all-args constructor, which receives the two service
 * fields; getLogger comes from LoggerSupport.
 */
@Component
@AllArgsConstructor
public class NumberCallReportUtility implements LoggerSupport {
    private IReportOptionsService reportOptionsService;
    private IReportMetaDataService reportMetaDataService;

    /**
     * SQL keywords are padded with spaces on both sides, so fragments can be appended back to back
     * without words running together.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    /**
     * Attribute value keys for the report columns; they also key the maps below. ND_LEGCOUNT and
     * ND_ALL_LEGCOUNT are both "legCount", so a map keyed by either constant matches the same
     * attribute.
     */
    public static final String ND_NNUMBER = "number";
    public static final String ND_CALLCOUNT = "callCount";
    public static final String ND_CALLLEG = "callLeg";
    public static final String ND_COST = "totalCost";
    public static final String ND_DURATION = "duration";
    public static final String ND_CHARTS = "chart";
    public static final String ND_LEGCOUNT = "legCount";

    /**
     * Keys of the columns used by the "all" list variant; ND_SUM_CALLCOUNT is shared with the org
     * variant.
     */
    public static final String ND_ALL_COST = "cost";
    public static final String ND_ALL_COUNT = "count";
    public static final String ND_ALL_LEGCOUNT = "legCount";
    public static final String ND_ALL_DURATION = "durations";
    public static final String ND_SUM_CALLCOUNT = "sumCallCount";
    public static final String ND_SUM_CALLLEG = "totalCallLeg";
    public static final String ND_SUM_DURATION = "totalDuration";
    public static final String ND_SUM_COST = "sumCost";
    public static final String ND_ACTIONS = "actions";

    /**
     * Detail type values that switch statements compare against request.getDetail(). DIR_LABEL and
     * YEARS appear only in getNumberMetaName, and setAppLevelAdjustments resets any detail missing
     * from its supported list to null.
     */
    public static final String NOTE_HEADER_ROW_DETAIL_TYPE = "noteHeader";
    public static final String CALL_TYPE_ROW_DETAIL_TYPE = "callType";
    public static final String CALL_DIRECTION_ROW_DETAIL_TYPE = "callDir";
    public static final String DIR_LABEL_ROW_DETAIL_TYPE = "dirLabel";
    public static final String TITLE_ROW_DETAIL_TYPE = "title";
    public static final String USER_TYPE_ROW_DETAIL_TYPE = "userType";
    public static final String DURATION_ROW_DETAIL_TYPE = "duration";
    public static final String RING_DURATION_ROW_DETAIL_TYPE = "ringDuration";
    public static final String TOTAL_DURATION_ROW_DETAIL_TYPE = "totalDuration";
    public static final String HOURS_ROW_DETAIL_TYPE = "hours";
    public static final String DAYS_ROW_DETAIL_TYPE = "days";
    public static final String MONTHS_ROW_DETAIL_TYPE = "months";
    public static final String QUARTERS_ROW_DETAIL_TYPE = "quarters";
    public static final String YEARS_ROW_DETAIL_TYPE = "years";
    public static final String COMPANY_ROW_DETAIL_TYPE = "companies";
    public static final String DEPARTMENT_ROW_DETAIL_TYPE = "departments";
    public static final String SITE_ROW_DETAIL_TYPE = "sites";
    public static final String PERSONNEL_ROW_DETAIL_TYPE = "personnel";
    /**
     * These are the four detail types whose row label is built from the request's breakdown ranges
     * by prepareBreakdownQueryStringForRowDetailColumn.
     */
    public static final List<String> SUB_DETAILS_BY_NUMBER_RANGES = List.of(
            "duration",
            "ringDuration",
            "totalDuration",
            "hours"
    );
    /**
     * Each of these three column lists also acts as a tag. unitMinMaxValueFilterWhereClause and
     * getValueFilterCondition compare the passed list with equals, which checks both elements and
     * order, to choose the SQL column map. A list that matches none of them produces no
     * value-filter conditions.
     */
    public static final List<String> NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS = List.of(
            ND_SUM_CALLCOUNT,
            ND_SUM_CALLLEG,
            ND_SUM_DURATION,
            ND_SUM_COST
    );

    /**
     * Person variant: the same sums as the org list, minus the call count.
     */
    public static final List<String> NUMBER_CALL_PERSON_VALUE_FILTER_COLUMNS = List.of(
            ND_SUM_CALLLEG,
            ND_SUM_DURATION,
            ND_SUM_COST
    );

    /**
     * Besides tagging the "all" variant, this list marks attributes as pivotable. In pivot mode it
     * hides these columns, and pivotValueFilter skips filters on them.
     */
    public static final List<String> NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS = List.of(
            ND_SUM_CALLCOUNT,
            ND_ALL_LEGCOUNT,
            ND_ALL_DURATION,
            ND_ALL_COST
    );

    /**
     * Default pixel widths. setReportColumnWidth applies them only to attributes that have no
     * width yet.
     */
    public static final Map<String, Integer> NUMBER_CALL_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(ND_NNUMBER, 300),
            Map.entry(ND_ACTIONS, 25),
            Map.entry(ND_CHARTS, 25),
            Map.entry(ND_SUM_CALLCOUNT, 140),
            Map.entry(ND_SUM_DURATION, 140),
            Map.entry(ND_SUM_CALLLEG, 140),
            Map.entry(ND_SUM_COST, 140),
            Map.entry(ND_ALL_DURATION, 140),
            Map.entry(ND_ALL_LEGCOUNT, 140),
            Map.entry(ND_ALL_COST, 140)
    );
    /**
     * Filter kinds written into Attribute.filter: a phone-number filter for the number column and
     * a range filter for the metric columns.
     */
    public static final String NUMBER_FILTER_COLUMN_VALUE = "phone-number";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";

    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * The number column is always formatted as a string. The duration columns get the string
     * format only when setReportColumnFormat sees durationType 3.
     */
    public static final Map<String, String> NUMBER_CALL_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(ND_NNUMBER, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> NUMBER_CALL_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(ND_SUM_DURATION, FORMAT_STRING_VALUE),
            Map.entry(ND_ALL_DURATION, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> NUMBER_CALL_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(ND_NNUMBER, ALIGN_LEFT_VALUE)
    );

    /**
     * setColumnFilterTriggers checks these three maps in this order, and the first map that holds
     * the key wins. Keys shared between the maps map to the same filter kind, so the order changes
     * nothing for them.
     */
    public static final Map<String, String> NUMBER_CALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(ND_NNUMBER, NUMBER_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_CALLLEG, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_DURATION, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_COST, VALUE_FILTER_COLUMN_VALUE)
    );

    public static final Map<String, String> NUMBER_CALL_PERSON_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(ND_NNUMBER, NUMBER_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_CALLLEG, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_DURATION, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_COST, VALUE_FILTER_COLUMN_VALUE)
    );

    public static final Map<String, String> NUMBER_CALL_ALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(ND_NNUMBER, NUMBER_FILTER_COLUMN_VALUE),
            Map.entry(ND_SUM_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_ALL_LEGCOUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_ALL_DURATION, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ND_ALL_COST, VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Maps value-filter keys to SQL column names, padded with spaces for String.format. They are
     * used as the left operand of BETWEEN, NOT BETWEEN or != conditions.
     */
    public static final Map<String, String> NUMBER_CALL_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.of(
            ND_SUM_CALLCOUNT, " SUMCALLCOUNT ",
            ND_SUM_CALLLEG, " SUMCALLEG ",
            ND_SUM_DURATION, " SUMTOPLAMSURE ",
            ND_SUM_COST, " SUMTOTALCOST "
    );

    /**
     * The same SQL names as the org map, without the call count column.
     */
    public static final Map<String, String> NUMBER_CALL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLLEG, " SUMCALLEG "),
            Map.entry(ND_SUM_DURATION, " SUMTOPLAMSURE "),
            Map.entry(ND_SUM_COST, " SUMTOTALCOST ")
    );

    /**
     * The "all" variant filters raw per-number columns and also accepts the custom columns
     * optional1 to optional5. setAppLevelAdjustments creates those custom columns under exactly
     * these keys.
     */
    public static final Map<String, String> NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLCOUNT, " CALLCOUNT "),
            Map.entry(ND_ALL_LEGCOUNT, " LEGCOUNT "),
            Map.entry(ND_ALL_DURATION, " DURATION "),
            Map.entry(ND_ALL_COST, " COST "),
            Map.entry("optional1", " optional1 "),
            Map.entry("optional2", " optional2 "),
            Map.entry("optional3", " optional3 "),
            Map.entry("optional4", " optional4 "),
            Map.entry("optional5", " optional5 ")
    );

    /**
     * Formula mapping for the person variant: keys resolve to the pre-summed SQL columns.
     */
    public static final Map<String, String> NUMBER_CALL_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLLEG, " SUMCALLEG "),
            Map.entry(ND_SUM_DURATION, " SUMTOPLAMSURE "),
            Map.entry(ND_SUM_COST, " SUMTOTALCOST ")
    );

    /**
     * Formula mapping for the "all" variant, where each metric is aggregated with SUM over the
     * grouped rows.
     */
    public static final Map<String, String> NUMBER_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLCOUNT, " SUM(CALLCOUNT) "),
            Map.entry(ND_ALL_LEGCOUNT, " SUM(LEGCOUNT) "),
            Map.entry(ND_ALL_DURATION, " SUM(DURATION) "),
            Map.entry(ND_ALL_COST, " SUM(COST) ")
    );

    /**
     * Row-detail formula names: the plain column, the DETAIL-suffixed column, and a window total.
     * SUM(...) OVER() with an empty window sums across the whole result set, so every row carries
     * the same grand total.
     */
    public static final Map<String, String> NUMBER_CALL_ALL_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLCOUNT, " CALLCOUNT "),
            Map.entry(ND_ALL_LEGCOUNT, " LEGCOUNT "),
            Map.entry(ND_ALL_DURATION, " DURATION "),
            Map.entry(ND_ALL_COST, " COST ")
    );

    public static final Map<String, String> NUMBER_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLCOUNT, " CALLCOUNTDETAIL "),
            Map.entry(ND_ALL_LEGCOUNT, " LEGCOUNTDETAIL "),
            Map.entry(ND_ALL_DURATION, " DURATIONDETAIL "),
            Map.entry(ND_ALL_COST, " COSTDETAIL ")
    );

    public static final Map<String, String> NUMBER_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(ND_SUM_CALLCOUNT, " SUM(CALLCOUNTDETAIL) OVER() "),
            Map.entry(ND_ALL_LEGCOUNT, " SUM(LEGCOUNTDETAIL) OVER() "),
            Map.entry(ND_ALL_DURATION, " SUM(DURATIONDETAIL) OVER() "),
            Map.entry(ND_ALL_COST, " SUM(COSTDETAIL) OVER() ")
    );

    /**
     * Value type per metric key: duration columns are marked "duration" and cost columns "double".
     * Counts have no entry.
     */
    public static final Map<String, String> ND_DATA_TYPE_MAP = Map.ofEntries(
            Map.entry(ND_SUM_DURATION, "duration"),
            Map.entry(ND_ALL_DURATION, "duration"),
            Map.entry(ND_SUM_COST, "double"),
            Map.entry(ND_ALL_COST, "double")
    );

    /**
     * The three org export style maps differ only in the duration cell, which is INTEGER, FLOAT or
     * DURATION_SEC_TO_HH_MM_SS. The "all" and person families below follow the same pattern.
     */
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL_ORG_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            ND_CALLLEG, ExportCellFormatEnums.INTEGER,
            ND_DURATION, ExportCellFormatEnums.INTEGER,
            ND_COST, ExportCellFormatEnums.FLOAT
    );

    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL2_ORG_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            ND_CALLLEG, ExportCellFormatEnums.INTEGER,
            ND_DURATION, ExportCellFormatEnums.FLOAT,
            ND_COST, ExportCellFormatEnums.FLOAT
    );

    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL3_ORG_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            ND_CALLLEG, ExportCellFormatEnums.INTEGER,
            ND_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS,
            ND_COST, ExportCellFormatEnums.FLOAT
    );

    /**
     * Same three-way split for the "all" list keys.
     */
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL_ALL_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_SUM_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            ND_ALL_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            ND_ALL_DURATION, ExportCellFormatEnums.INTEGER,
            ND_ALL_COST, ExportCellFormatEnums.FLOAT
    );
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL2_ALL_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_SUM_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            ND_ALL_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            ND_ALL_DURATION, ExportCellFormatEnums.FLOAT,
            ND_ALL_COST, ExportCellFormatEnums.FLOAT
    );
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL3_ALL_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_SUM_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            ND_ALL_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            ND_ALL_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS,
            ND_ALL_COST, ExportCellFormatEnums.FLOAT
    );
    /**
     * The person export maps use the legCount key instead of the call count and call leg keys.
     */
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL_PERSON_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            ND_DURATION, ExportCellFormatEnums.INTEGER,
            ND_COST, ExportCellFormatEnums.FLOAT
    );
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL2_PERSON_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            ND_DURATION, ExportCellFormatEnums.FLOAT,
            ND_COST, ExportCellFormatEnums.FLOAT
    );
    public static final Map<String, ExportCellFormatEnums> NUMBER_CALL3_PERSON_LIST_EXPORT_STYLE_MAP = Map.of(
            ND_NNUMBER, ExportCellFormatEnums.INTEGER,
            ND_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            ND_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS,
            ND_COST, ExportCellFormatEnums.FLOAT
    );


    /**
     * Assembles the outer WHERE clause in three stages, in this order: metric value filters joined
     * by AND, then pivot-column filters, then a DISTINCTCOUNT range. Each later stage checks
     * whether the builder is still empty to choose between WHERE and AND. Example: an org filter
     * on sumCost from 10 to 20, with unitMin "5", no unitMax and a detail set, gives roughly WHERE
     * SUMTOTALCOST BETWEEN 10 AND 20 AND DISTINCTCOUNT >= 5. The result is empty when no stage
     * applies.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request, List<String> definedValueFilterColumns) {
        StringBuilder whereClause = new StringBuilder();
        // Starts empty, so a column list that matches none of the three tags adds no value
        // conditions.
        List<ValueFilters> valueFilters = new ArrayList<>();
        if (definedValueFilterColumns.equals(NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)) {
            valueFilters = ReportUtility.getValidValueFilters(request, NUMBER_CALL_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        } else if (definedValueFilterColumns.equals(NUMBER_CALL_PERSON_VALUE_FILTER_COLUMNS)) {
            valueFilters = ReportUtility.getValidValueFilters(request, NUMBER_CALL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        } else if (definedValueFilterColumns.equals(NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS)) {
            valueFilters = ReportUtility.getValidValueFilters(request, NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        }

        // The first condition opens the WHERE clause; every later one is joined with AND.
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                var valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(request, valueFilter, definedValueFilterColumns));
            }
        }
        // Pivot filters go next. They rely on the builder's current content to pick WHERE or AND.
        pivotValueFilter(request, whereClause);
        // Both bounds are normalized through BigDecimal, so non-numeric text throws instead of
        // reaching the SQL.
        String unitMin = toSqlNumber(request.getUnitMin());
        String unitMax = toSqlNumber(request.getUnitMax());
        // The unit range is applied only when a detail is set and at least one bound is present.
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.isEmpty() ? WHERE : AND);
            // Inverted range: the count must fall outside the bounds. The OR terms are wrapped in
            // parentheses so they do not bind loosely against the AND conditions before them.
            // Example: min 5 and max 10 give (DISTINCTCOUNT < 5 OR DISTINCTCOUNT > 10).
            if ((Objects.nonNull(request.getNotPattern()) && request.getNotPattern())){
                whereClause.append(" (");
                if (unitMin != null)
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                if (unitMax != null) {
                    if (unitMin != null) whereClause.append(OR);
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                // Inclusive range. With only one bound, a single comparison is written.
                if (unitMin != null)
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                if (unitMax != null) {
                    if (unitMin != null) whereClause.append(AND);
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the trimmed text is parsed as a
     * BigDecimal, which throws NumberFormatException for non-numeric text. toPlainString removes
     * exponent notation, so "1E+3" becomes "1000".
     */
    private static String toSqlNumber(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Adds filters on dynamic pivot columns, meaning request filters whose column is not one of
     * the fixed "all" metrics. It is all or nothing: nothing is appended unless a custom date
     * column, a detail and raw pivot columns all exist and every remaining filter's column is one
     * of those raw columns.
     */
    private static void pivotValueFilter(CallListReportNuxtRequest request, StringBuilder whereClause) {
        List<ValueFilters> pivotValueFilters = !CollectionUtils.isEmpty(request.getValueFilters()) ?
                new ArrayList<>(request.getValueFilters().stream().filter(valueFilter -> !NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(valueFilter.getColumn())).toList()) :
                new ArrayList<>();
        // containsAll means that a single filter on an unknown column disables every pivot filter,
        // not just that one.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()) &&
                !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) && !CollectionUtils.isEmpty(pivotValueFilters) &&
                new HashSet<>(request.getCustomRawDateColumnList()).containsAll(pivotValueFilters.stream().map(ValueFilters::getColumn).toList())) {
            whereClause.append(whereClause.isEmpty() ? WHERE : AND);
            for(int i = 0; i < pivotValueFilters.size(); i++) {
                var valueFilter = pivotValueFilters.get(i);
                String rawColumn = valueFilter.getColumn();
                // The name is bracket-quoted because pivot column names are data values. ISNULL
                // turns missing pivot cells into 0, so empty cells still fall inside a range that
                // starts at 0.
                String column = "ISNULL([" + rawColumn + "], 0)";
                String min = toSqlNumber(valueFilter.getMin());
                String max = toSqlNumber(valueFilter.getMax());
                if (i > 0) whereClause.append(AND);
                String clause;
                // A normal filter is an inclusive BETWEEN. An inverted filter with no max becomes
                // "!= min"; otherwise it becomes NOT BETWEEN.
                if (!valueFilter.isNotPattern()) {
                    clause = String.format("%s %s %s %s %s", column, BETWEEN, min, AND, max);
                } else {
                    if (Objects.isNull(valueFilter.getMax())) {
                        clause = String.format("%s %s %s", column, " != ", min);
                    } else {
                        clause = String.format("%s %s %s %s %s", column, NOT_BETWEEN, min, AND, max);
                    }
                }
                whereClause.append(clause);
            }
        }
    }

    /**
     * Builds one SQL condition for a single value filter. The tag list selects the column map. In
     * the org and person branches, a column outside their case list falls through to the final
     * empty string. In the "all" branch, an unknown column gives "1=1", which keeps an AND chain
     * valid without restricting rows.
     */
    public static String getValueFilterCondition(CallListReportNuxtRequest request, ValueFilters valueFilter, List<String> definedValueFilterColumns) {
        String column = valueFilter.getColumn();
        String min = toSqlNumber(valueFilter.getMin());
        String max = toSqlNumber(valueFilter.getMax());
        if (definedValueFilterColumns.equals(NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)) {
            String sqlColumnName = NUMBER_CALL_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);
            switch (column) {
                // In the inverted case with an empty raw max, the condition is "!= min"; otherwise
                // it is NOT BETWEEN both bounds.
                case ND_SUM_CALLCOUNT,ND_SUM_CALLLEG,ND_SUM_DURATION,ND_SUM_COST -> {
                    if (!valueFilter.isNotPattern()) {
                        return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else {
                        if (valueFilter.getMax().equals("")) {
                            return String.format("%s %s %s", sqlColumnName, " != ", min);
                        } else {
                            return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                        }
                    }
                }
            }
        } else if (definedValueFilterColumns.equals(NUMBER_CALL_PERSON_VALUE_FILTER_COLUMNS)) {
            String sqlColumnName = NUMBER_CALL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);
            switch (column) {
                case ND_SUM_CALLLEG,ND_SUM_DURATION,ND_SUM_COST -> {
                    if (!valueFilter.isNotPattern()) {
                        return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else {
                        if (valueFilter.getMax().equals("")) {
                            return String.format("%s %s %s", sqlColumnName, " != ", min);
                        } else {
                            return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                        }
                    }
                }
            }
        } else if (definedValueFilterColumns.equals(NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS)) {
            String sqlColumnName = NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);
            // The "all" branch shares one builder for its fixed and custom columns. Unlike the
            // branches above, it tests the normalized max for null or empty.
            Function<Boolean, String> buildCondition = isNotPattern -> {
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
                // optional1 to optional5 are the keys setAppLevelAdjustments gives to custom
                // columns.
                case ND_SUM_CALLCOUNT, ND_ALL_LEGCOUNT, ND_ALL_DURATION, ND_ALL_COST,
                     // custom fields
                     "optional1", "optional2", "optional3", "optional4", "optional5" -> {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                default -> {
                    // Other optional keys, beyond the first five, are filtered only when the
                    // request declares custom column definitions.
                    if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                        return buildCondition.apply(valueFilter.isNotPattern());
                    }
                    return "1=1";
                }
            }
        }
        // Reached when the tag list matches none of the three lists, or when an org or person
        // column has no case.
        return "";
    }

    /**
     * Gives each attribute its filter kind by looking up its value in the org, person and "all"
     * filter maps, in that order. Attributes found in none of them keep their current filter.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (NUMBER_CALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                attribute.setFilter(NUMBER_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            else if (NUMBER_CALL_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                attribute.setFilter(NUMBER_CALL_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            else if (NUMBER_CALL_ALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                attribute.setFilter(NUMBER_CALL_ALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
        });
    }

    /**
     * Fills in widths only where the attribute has none, so widths already stored in the metadata
     * take precedence over the defaults.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * The number column always gets the string format. When durationType is 3, the duration sum
     * columns are switched to the string format as well.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> NUMBER_CALL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(NUMBER_CALL_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)){
            reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attribute -> NUMBER_CALL_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
                    .forEach(attribute -> attribute.setFormat(NUMBER_CALL_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
        }
    }

    /**
     * Sets alignment for each attribute whose value appears in customAlign; other attributes are
     * left as they are.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlign) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }

    /**
     * Returns extra GROUP BY columns for a detail type. Each result starts with a comma so it can
     * follow an existing group list. Null or unknown details return "" and leave grouping
     * unchanged. The grouped columns must cover what getRowDetailColumnName selects. For example,
     * ring and total duration group by DURATION, STARTDATETIME and ENDDATETIME because their CASE
     * uses all three.
     */
    public static String getRowDetailGroupByClause(String detail) {
        if (detail == null) {
            return "";
        }
        switch (detail) {
            case NOTE_HEADER_ROW_DETAIL_TYPE:
                return ", nn.NOTEID, HEADER ";
            case TITLE_ROW_DETAIL_TYPE:
                return ", TITLE ";
            case USER_TYPE_ROW_DETAIL_TYPE:
                return ", TYPENAME ";
            case DURATION_ROW_DETAIL_TYPE:
                return ", DURATION ";
            case COMPANY_ROW_DETAIL_TYPE:
                return " ,COMPANYNAME ";
            case SITE_ROW_DETAIL_TYPE:
                return " ,SITENAME ";
            case DEPARTMENT_ROW_DETAIL_TYPE:
                return " ,DEPARTMENTNAME ";
            case PERSONNEL_ROW_DETAIL_TYPE:
                return " ,FIRSTNAME ";
            case RING_DURATION_ROW_DETAIL_TYPE:
            case TOTAL_DURATION_ROW_DETAIL_TYPE:
                return ", DURATION, STARTDATETIME, ENDDATETIME ";
            case MONTHS_ROW_DETAIL_TYPE:
                // Months and quarters also group by year, so the same month in two different years
                // stays in separate rows.
                return ",datepart(MM, STARTDATETIME),datepart(YEAR, STARTDATETIME) ";
            case DAYS_ROW_DETAIL_TYPE:
            case HOURS_ROW_DETAIL_TYPE:
                return " ,STARTDATETIME ";
            case QUARTERS_ROW_DETAIL_TYPE:
                return " ,DATEPART(QQ, STARTDATETIME),datepart(YEAR, STARTDATETIME) ";
            case CALL_TYPE_ROW_DETAIL_TYPE:
                return " ,CALLTYPE  ";
            case CALL_DIRECTION_ROW_DETAIL_TYPE:
                return " ,CALLDIRTYPE  ";
            default:
                return "";
        }
    }


    /**
     * Returns the SQL expression used as the row label for the request's detail. A null detail
     * gets the same title expression as "title". Any detail without a case falls to the
     * note-header expression. Null or blank titles and user type names show as '-'. The aliases u,
     * UT, nn and nh come from getRowDetailTableJoin.
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request, String direction) {
        if (request.getDetail() == null) {
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }
        switch (request.getDetail()) {
            case TITLE_ROW_DETAIL_TYPE:
                return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
            case USER_TYPE_ROW_DETAIL_TYPE:
                return "CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END ";
            case DURATION_ROW_DETAIL_TYPE:
                // The duration-style details and hours build a CASE that maps each value to the
                // index of its breakdown range.
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), DURATION_ROW_DETAIL_TYPE);
            case RING_DURATION_ROW_DETAIL_TYPE:
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), RING_DURATION_ROW_DETAIL_TYPE);
            case TOTAL_DURATION_ROW_DETAIL_TYPE:
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), TOTAL_DURATION_ROW_DETAIL_TYPE);
            case COMPANY_ROW_DETAIL_TYPE:
                return " COMPANYNAME ";
            case SITE_ROW_DETAIL_TYPE:
                return " SITENAME ";
            case DEPARTMENT_ROW_DETAIL_TYPE:
                return " DEPARTMENTNAME ";
            case PERSONNEL_ROW_DETAIL_TYPE:
                return " FIRSTNAME ";
            case DAYS_ROW_DETAIL_TYPE:
                // The weekday name of the start time; rows without a start time are labelled '-'.
                return " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            case MONTHS_ROW_DETAIL_TYPE:
                return " DATEPART(MONTH, STARTDATETIME) ";
            case QUARTERS_ROW_DETAIL_TYPE:
                return " DATEPART(QUARTER,STARTDATETIME) ";
            case CALL_TYPE_ROW_DETAIL_TYPE:
                // Call type and call direction labels depend on which call table the query reads,
                // given by direction.
                return getCallTypeBreakdown(direction);
            case HOURS_ROW_DETAIL_TYPE:
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), HOURS_ROW_DETAIL_TYPE);
            case CALL_DIRECTION_ROW_DETAIL_TYPE:
                return getCallDirectionBreakdown(request, direction);
            default: // note header
                // Rows without a note, meaning a null or zero NOTEID, are labelled
                // 'without_call_note'; all others get the note header.
                return " CASE WHEN nn.NOTEID IS NULL OR nn.NOTEID = 0 THEN 'without_call_note' ELSE nh.HEADER END ";
        }
    }

    /**
     * Maps a direction and the request's callDirectionDetail to a SQL label expression.
     * "allCallDirections" yields the raw CALLDIRTYPE for external calls and fixed codes for
     * internal ones. The internal directions produce a label only when showInternalCalls is true.
     * Any combination with no matching branch breaks out to "". For example, OUTGOING with
     * "internal" and showInternalCalls false gives "".
     */
    public static String getCallDirectionBreakdown(CallListReportNuxtRequest request, String direction) {
        switch (direction) {
            case "OUTGOING":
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
     * Returns the LEFT JOINs that the row-detail expression needs, based on the outer table alias:
     * oc for OUTGOING and ic for INCOMING. Other directions, null details and details without a
     * join return "". The aliases must match those in getRowDetailColumnName; title and personnel
     * use u, and user type uses U and UT.
     */
    public static String getRowDetailTableJoin(String detail, String direction) {
        if (detail == null) {
            return "";
        }
        switch (direction) {
            case "OUTGOING":
                switch (detail) {
                    case NOTE_HEADER_ROW_DETAIL_TYPE:
                        // Note headers are matched by casting the note's TITLE to BIGINT against
                        // the header ID.
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    case TITLE_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    case USER_TYPE_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Users U on U.USERID = oc.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    case COMPANY_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Company c ON c.COMPANYID = oc.COMPANYID ";
                    case DEPARTMENT_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ";
                    case PERSONNEL_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    case SITE_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Sites s ON s.SITEID = oc.STARTERSITEID ";
                    default:
                        return "";
                }
            case "INCOMING":
                switch (detail) {
                    case NOTE_HEADER_ROW_DETAIL_TYPE:
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    case TITLE_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    case USER_TYPE_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Users U on U.USERID = ic.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    case COMPANY_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Company c ON c.COMPANYID = ic.COMPANYID ";
                    case DEPARTMENT_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ";
                    case PERSONNEL_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    case SITE_ROW_DETAIL_TYPE:
                        return " LEFT JOIN Sites s ON s.SITEID = ic.STARTERSITEID ";
                    default:
                        return "";
                }
            default:
                return "";
        }
    }

    /**
     * For external calls the type is the CALLTYPE of oc or ic, cast to text. Internal calls are
     * split by whether the starting and ending company IDs are the same. Unknown directions give
     * "".
     */
    public static String getCallTypeBreakdown(String direction) {
        switch (direction) {
            case "OUTGOING":
                return " CAST(oc.CALLTYPE AS NVARCHAR) ";
            case "INCOMING":
                return " CAST(ic.CALLTYPE AS NVARCHAR) ";
            case "STARTERINTERNAL":
            case "ENDINTERNAL":
                return " CASE WHEN STARTERCOMPANYID =ENDCOMPANYID THEN 'Personel' WHEN STARTERCOMPANYID !=ENDCOMPANYID THEN 'Grup Personel' END ";
            default:
                return "";
        }
    }

    /**
     * Builds a CASE expression that returns the index of the first breakdown range containing the
     * value. Example for duration with ranges 0–30 (index 1) and 31–60 (index 2): CASE WHEN
     * DURATION BETWEEN 0 AND 30 THEN '1' WHEN DURATION BETWEEN 31 AND 60 THEN '2' ELSE 'DIGER'
     * END. The shown code calls it only for the four types handled below.
     */
    private static String prepareBreakdownQueryStringForRowDetailColumn(List<Breakdown> breakdownList, String detail) {
        StringBuilder query = new StringBuilder(" CASE ");
        switch (detail) {
            case DURATION_ROW_DETAIL_TYPE -> {
                breakdownList.forEach(breakdown -> query.append(" WHEN DURATION BETWEEN ")
                        .append(toSqlNumber(String.valueOf(breakdown.getMin()))).append(AND)
                        .append(toSqlNumber(String.valueOf(breakdown.getMax()))).append(" THEN '")
                        .append(breakdown.getIndex()).append("' "));
                query.append(" ELSE 'DIGER' END ");
            }
            case RING_DURATION_ROW_DETAIL_TYPE -> {
                // Ring time is the whole elapsed seconds from start to end, minus DURATION.
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                        .append(toSqlNumber(String.valueOf(breakdown.getMin()))).append(AND)
                        .append(toSqlNumber(String.valueOf(breakdown.getMax()))).append(" THEN '")
                        .append(breakdown.getIndex()).append("' "));
                query.append(" ELSE 'DIGER' END ");
            }
            case TOTAL_DURATION_ROW_DETAIL_TYPE -> {
                // Total duration is the elapsed seconds between start and end.
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                        .append(toSqlNumber(String.valueOf(breakdown.getMin()))).append(AND)
                        .append(toSqlNumber(String.valueOf(breakdown.getMax()))).append(" THEN '")
                        .append(breakdown.getIndex()).append("' "));
                query.append(" ELSE 'DIGER' END ");
            }
            case HOURS_ROW_DETAIL_TYPE -> {
                // AtomicInteger is used because the lambda cannot reassign a local variable. Each
                // hour bucket starts at the previous bucket's max, so breakdown.getMin() is
                // ignored and the buckets are contiguous from 00:00:00. Example: maxes 8, 17 and
                // 24 give 00:00:00–08:00:00, 08:00:00–17:00:00 and 17:00:00–23:59:59. A boundary
                // time such as 08:00:00 matches the earlier WHEN, because BETWEEN is inclusive and
                // CASE stops at the first match.
                var previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    // A SQL Server TIME value cannot hold 24:00:00, so the last bucket ends at
                    // 23:59:59.
                    if (max.equals("24:00:00")) {
                        max = "23:59:59";
                    }
                    query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("'").append(min).append("'")
                            .append(AND).append("'")
                            .append(max).append("'")
                            .append(" THEN '").append(breakdown.getIndex()).append("' ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                // Unmatched hours are labelled 'Other'. setAppLevelAdjustments relies on this
                // label when it builds pivot tooltips for the hours detail.
                query.append(" ELSE 'Other' END ");

            }
        }
        return query.toString();
    }

    /**
     * Prepares the request and the metadata before the query runs. It may reset an unsupported
     * detail, applies the static column settings, builds pivot columns in pivot mode, wires the
     * number column's action, localizes texts, and adds custom columns. Pivot columns are built
     * from request lists and translated before the general localization loop. Custom columns are
     * added after that loop, so their names are never looked up in the bundle.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle,
                                       ReportMetaDataEntity reportMetaDataEntity,
                                       CallListReportNuxtRequest request) throws UnprocessableEntityException {
        // Details this report supports. Any other non-empty detail, such as "years" or "dirLabel",
        // is cleared below.
        List<String> subDetails = List.of(
                TITLE_ROW_DETAIL_TYPE,
                NOTE_HEADER_ROW_DETAIL_TYPE,
                DURATION_ROW_DETAIL_TYPE,
                RING_DURATION_ROW_DETAIL_TYPE,
                TOTAL_DURATION_ROW_DETAIL_TYPE,
                USER_TYPE_ROW_DETAIL_TYPE,
                COMPANY_ROW_DETAIL_TYPE,
                DEPARTMENT_ROW_DETAIL_TYPE,
                PERSONNEL_ROW_DETAIL_TYPE,
                SITE_ROW_DETAIL_TYPE,
                DAYS_ROW_DETAIL_TYPE,
                MONTHS_ROW_DETAIL_TYPE,
                QUARTERS_ROW_DETAIL_TYPE,
                HOURS_ROW_DETAIL_TYPE,
                CALL_TYPE_ROW_DETAIL_TYPE,
                CALL_DIRECTION_ROW_DETAIL_TYPE
        );
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The explicit start and end dates win; otherwise the first date range is used. One of the
        // two must be present and in "yyyy-MM-dd HH:mm:ss" form, and only the date part is kept.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Within one year the difference is end month minus start month. Across years, 12 is
        // added. Example: 2023-11 to 2024-02 gives 2 + 12 − 11 = 3, while January to January of
        // the same year gives 0.
        int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
        // The request itself is changed. Helpers that run later then see a null detail, which adds
        // no grouping, no join and no unit filter. A months breakdown inside a single calendar
        // month is dropped the same way.
        if ((StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals(MONTHS_ROW_DETAIL_TYPE) && monthDiff <= 0)) {
            request.setDetail(null);
        }
        setReportColumnWidth(reportMetaDataEntity, NUMBER_CALL_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, NUMBER_CALL_REPORT_COLUMN_ALIGN);
        // When there is no chart or actions column, orElseGet returns a detached Attribute, so
        // setting visibility has no effect instead of throwing.
        var chart = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(ND_CHARTS))
                .findFirst()
                .orElseGet(Attribute::new);
        chart.setVisible(4);
        var phoneBook = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(ND_ACTIONS))
                .findFirst()
                .orElseGet(Attribute::new);
        phoneBook.setVisible(4);
        // All "all" metric columns are marked pivotable, whether or not pivot mode is active.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setPivotable(1));
        // Pivot mode: the custom date column is one of the "all" metrics and a detail is set. The
        // fixed metric columns are hidden, and generated pivot columns take their place next to
        // cost.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()) && NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
            for (String attr : NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes()
                        .stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }
            var rowLabel = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals(request.getCustomDateColumn()))
                    .findFirst()
                    .orElseGet(Attribute::new);
            rowLabel.setVisible(3);

            List<Attribute> attributes = new ArrayList<>();

            List<Integer> days = request.getDays();
            // For the days detail with a day list, only pivot columns whose 1-based position is in
            // the list get visibility 4; the others get 3.
            boolean isDetailDays = DAYS_ROW_DETAIL_TYPE.equals(request.getDetail()) && days != null && !days.isEmpty();
            // At most 30 pivot columns are created. The display list must hold at least as many
            // entries as the raw list, up to that cap.
            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();
                if (isDetailDays) {
                    if (days.contains(j + 1)) {
                        attribute.setVisible(4);
                    } else {
                        attribute.setVisible(3);
                    }
                } else {
                    attribute.setVisible(4);
                }
                String tooltipKey = request.getCustomDisplayDateColumnList().get(j);
                // Hour labels are shown as they are, except "Other". Every other label uses its
                // first space-separated word as a bundle key. A missing key throws
                // MissingResourceException out of this method, because only the later loop catches
                // it.
                attribute.setTooltip(HOURS_ROW_DETAIL_TYPE.equals(request.getDetail()) && !tooltipKey.equals("Other") ? tooltipKey : bundle.getString(tooltipKey.split(" ")[0]));
                attribute.setText(attribute.getTooltip());
                attribute.setSortable(true);
                attribute.setValue(request.getCustomRawDateColumnList().get(j));
                attribute.setWidth(120);
                attribute.setExcludeVisibility(true);
                attribute.setPivot(true);
                attribute.setValueFilter(1);
                attribute.setFilter(VALUE_FILTER_COLUMN_VALUE);
                attribute.setValueWrapper("datePivot");
                attributes.add(attribute);
            }
            // Pivot columns are inserted directly after the cost column, or appended when there is
            // no cost column.
            List<Attribute> originalAttributes = reportMetaDataEntity.getAttributes();
            int insertIndex = -1;

            for (int i = 0; i < originalAttributes.size(); i++) {
                if (ND_ALL_COST.equals(originalAttributes.get(i).getValue())) {
                    insertIndex = i + 1;
                    break;
                }
            }

            if (insertIndex != -1) {
                originalAttributes.addAll(insertIndex, attributes);
            } else {
                originalAttributes.addAll(attributes);
            }
        }

        // The number column gets a filter action that redirects to the full call list. strip()
        // lets values with surrounding spaces still match.
        var phoneAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals("number"))
                .findAny()
                .orElseGet(Attribute::new);
        phoneAttr.setAction(ActionAttr.builder().
                type("filter")
                .scopeRedirect(true)
                .redirectUrl("/report/call/list/all")
                .build());
        // Every metric column from the three variants is flagged as value-filterable.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(1));
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(1));
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> NUMBER_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(1));
        // Tooltip and text currently hold bundle keys and are replaced by their translations. A
        // missing key is only logged. If the tooltip lookup succeeded before the text lookup
        // failed, the tooltip stays translated.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // The custom column builder is created for this request and service class, and its
        // transmute step runs before any custom columns are added.
        CustomColumnBuilder customColumnBuilder = new CustomColumnBuilder(request, NumberAllCallNuxtService.class);
        customColumnBuilder.transmuteCustomColumnFilters();
        // Up to five custom columns are added as optional1 to optional5, matching the keys in the
        // "all" SQL map and in getValueFilterCondition. A definition based on callCount copies
        // that column's visibility; otherwise it uses 4.
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains(ND_CALLCOUNT) ? reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals(ND_CALLCOUNT)).findAny().orElseGet(Attribute::new).getVisible() : 4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            // The custom columns are inserted at index 5. List.addAll throws
            // IndexOutOfBoundsException if the attribute list has fewer than five entries.
            reportMetaDataEntity.getAttributes().addAll(5, attributes);

        }
    }

    /**
     * Marks the entity as seen and reports whether it had been seen before. The first call with
     * "a" returns false and adds it; a second call with "a" returns true.
     */
    public boolean isVisited(String entity, Set<String> entities) {
        if (entities.add(entity)) {
            return false;
        }
        return true;
    }


    /**
     * Returns the localized title for a detail breakdown, or "" for an unknown detail. The detail
     * must not be null, because switching on null throws NullPointerException; getCallMetaName
     * calls this only when the detail is non-empty. A missing bundle key throws
     * MissingResourceException.
     */
    public String getNumberMetaName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        switch (request.getDetail()) {
            case NOTE_HEADER_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_note_header_breakdown");
            case CALL_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_call_type_breakdown");
            case CALL_DIRECTION_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_call_dir_breakdown");
            case DIR_LABEL_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_dir_label_breakdown");
            case DURATION_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_duration_breakdown");
            case TITLE_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_title_breakdown");
            case USER_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_user_type_breakdown");
            case RING_DURATION_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_ring_duration_breakdown");
            case TOTAL_DURATION_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_total_duration_breakdown");
            case HOURS_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_hours_breakdown");
            case DAYS_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_days_breakdown");
            case MONTHS_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_months_breakdown");
            case QUARTERS_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_quarters_breakdown");
            case YEARS_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_years_breakdown");
            case COMPANY_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_company_breakdown");
            case DEPARTMENT_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_department_breakdown");
            case SITE_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_site_breakdown");
            case PERSONNEL_ROW_DETAIL_TYPE:
                return bundle.getString("numbers_personnel_breakdown");
            default:
                return "";
        }
    }

    /**
     * Chooses the report title. With a detail but no custom date column, it uses the breakdown
     * title. With both, and a column that is one of the "all" metrics, it first tries a composed
     * distribution title, then a per-metric and per-detail key. In all other cases it returns the
     * base "Number_list_all" text.
     */
    public String getCallMetaName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        String baseKey = bundle.getString("Number_list_all");
        String column = request.getCustomDateColumn();
        String detail = request.getDetail();

        if (!StringUtils.hasLength(column) && StringUtils.hasLength(detail)) {
            return getNumberMetaName(request, bundle);
        }

        if (
                StringUtils.hasLength(column) &&
                        StringUtils.hasLength(detail)
        ) {
            if (!NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(column)) {
                return baseKey;
            }

            // Example: column "cost" with detail "days" looks up "metric_cost",
            // "organization_numbers" and "detail_days". containsKey makes a missing entry give ""
            // instead of throwing.
            String metricKey = "metric_" + column;
            String metricName = bundle.containsKey(metricKey) ? bundle.getString(metricKey) : "";

            String orgKey = "organization_numbers";
            String orgName = bundle.containsKey(orgKey) ? bundle.getString(orgKey) : "";

            String detailKey = "detail_" + detail.toLowerCase();
            String detailName = bundle.containsKey(detailKey) ? bundle.getString(detailKey) : "";
            if (
                    StringUtils.hasLength(metricName) &&
                            StringUtils.hasLength(orgName) &&
                            StringUtils.hasLength(detailName)
            ) {
                // The pattern key is read without a containsKey check, so it must exist whenever
                // the other three entries exist.
                String pattern = bundle.getString("distribution_title_pattern");
                return pattern.replace("__metric__", metricName)
                        .replace("__organization__", orgName)
                        .replace("__detail__", detailName);
            }

            // Fallback: a key built from the metric and the detail. Details other than days, hours
            // and months give null, which leads to the base title.
            String metaName = null;
            switch (column) {
                case ND_SUM_CALLCOUNT:
                    metaName = getMetaByDetail(bundle, detail, "call_count_meta_name_by_");
                    break;
                case ND_ALL_LEGCOUNT:
                    metaName = getMetaByDetail(bundle, detail, "leg_count_meta_name_by_");
                    break;
                case ND_ALL_DURATION:
                    metaName = getMetaByDetail(bundle, detail, "duration_meta_name_by_");
                    break;
                case ND_ALL_COST:
                    metaName = getMetaByDetail(bundle, detail, "cost_meta_name_by_");
                    break;
            }

            if (StringUtils.hasLength(metaName)) {
                return metaName;
            } else {
                return baseKey;
            }
        }

        return baseKey;
    }

    /**
     * Appends "day", "hour" or "month" to the metric prefix, so cost with hours reads
     * "cost_meta_name_by_hour". Other details return null, and a missing key throws
     * MissingResourceException.
     */
    private String getMetaByDetail(ResourceBundle bundle, String detail, String baseKey) {
        switch (detail) {
            case DAYS_ROW_DETAIL_TYPE:
                return bundle.getString(baseKey + "day");
            case HOURS_ROW_DETAIL_TYPE:
                return bundle.getString(baseKey + "hour");
            case MONTHS_ROW_DETAIL_TYPE:
                return bundle.getString(baseKey + "month");
        }
        return null;
    }


}
