/*
 * Adjusts the bill discount audit report: it sets column metadata (width, format, alignment,
 * filter trigger, visibility), builds SQL WHERE fragments from numeric min/max value filters, and
 * validates user-defined custom column formulas. The request object is the shared state.
 * transmuteCustomColumnFilters stores checked custom column definitions and the
 * hasCustomColumnDefinitions flag on it. setAppLevelAdjustments reads that flag and those
 * definitions to append up to five "optionalN" columns, so it should run after the transmute step.
 * setAppLevelAdjustments also adds pivot columns taken from the request's custom raw column list,
 * and then localises every attribute through the resource bundle. unitMinMaxValueFilterWhereClause
 * and pivotValueFilter turn value filters into WHERE text by way of getValueFilterCondition,
 * quoteColumnName and numericLiteral.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component built by constructor injection; apart from the options service it keeps no
 * instance state, and all lookup tables are static and immutable.
 */
@Component
public class BillDiscountAuditUtility implements LoggerSupport {
    /**
     * Read only by setAppLevelAdjustments, which asks it for company, user and profile column
     * lists to decide the visibility of each pivot column.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * SQL keyword fragments padded with spaces, so they can be concatenated or formatted next to
     * column expressions without extra spacing logic.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

//Columns names

    //Normal columns
    public static final String GSM_NO_NAME_PERSON = "gsmNo";
    public static final String FIRST_NAME_PERSON = "firstName";
    public static final String TITLE_PERSON = "title";
    public static final String ORGANIZATION_PERSON = "organization";
    public static final String LINE_TYPE_PERSON = "lineType";
    public static final String BILL_DATE_PERSON = "billDate";
    public static final String COST_PERSON = "cost";
    //Calculated values Columns
    public static final String CALCULATED_COST_PERSON = "calculatedCost";
    public static final String CALCULATED_DIFF_PERSON = "calculatedDiff";
    public static final String BILL_BEFORE_DISCOUNT_PERSON = "billBeforeDiscount";
    public static final String BILL_DISCOUNT_PERSON = "billDiscount";
    public static final String TOTAL_DISCOUNT_PERSON = "totalDiscounts";
    //Item columns
    public static final String ITEM_COST_DISCOUNT_PERSON = "itemCost";
    public static final String ITEM_DISCOUNTED_COST_PERSON = "itemDiscountedCost";
    //Fixed taxes columns
    public static final String FIXED_TAXES_DISCOUNT_PERSON = "fixedTax";
    //Other discount columns
    public static final String NON_DISCOUNT_PERSON = "nonDiscounted";
    public static final String UNDEFINED_DISCOUNT_PERSON = "undefinedDiscount";
    /**
     * Widths are applied by setReportColumnWidth only to attributes whose width is still null;
     * billDate, cost and calculatedDiff have no entry here and keep their metadata widths.
     */
    public static final Map<String, Integer> BILL_DISCOUNT_AUDIT_PERSON_COLUMN_WIDTHS = Map.ofEntries(
            //Normal Columns
            Map.entry(GSM_NO_NAME_PERSON, 90),
            Map.entry(FIRST_NAME_PERSON, 200),
            Map.entry(TITLE_PERSON, 170),
            Map.entry(ORGANIZATION_PERSON, 150),
            Map.entry(LINE_TYPE_PERSON, 80),
            //Calculated values Columns
            Map.entry(CALCULATED_COST_PERSON, 90),
            Map.entry(BILL_BEFORE_DISCOUNT_PERSON, 100),
            Map.entry(BILL_DISCOUNT_PERSON, 90),
            //Item columns
            Map.entry(ITEM_COST_DISCOUNT_PERSON, 160),
            Map.entry(ITEM_DISCOUNTED_COST_PERSON, 220),
            //Fixed taxes columns
            Map.entry(FIXED_TAXES_DISCOUNT_PERSON, 120),
            //Other discount columns
            Map.entry(NON_DISCOUNT_PERSON, 140),
            Map.entry(UNDEFINED_DISCOUNT_PERSON, 120),
            //Total Discount column
            Map.entry(TOTAL_DISCOUNT_PERSON, 90)
    );
    /**
     * Fixed numeric columns. pivotValueFilter drops filters on these names, so any remaining
     * filter is treated as a pivot-column filter; the two item columns are not listed and
     * therefore count as pivot candidates there.
     */
    public static final List<String> BILL_AUDIT_VALUE_FILTER_COLUMNS = List.of(
            COST_PERSON,
            CALCULATED_COST_PERSON,
            CALCULATED_DIFF_PERSON,
            BILL_BEFORE_DISCOUNT_PERSON,
            BILL_DISCOUNT_PERSON,
            TOTAL_DISCOUNT_PERSON,
            FIXED_TAXES_DISCOUNT_PERSON,
            NON_DISCOUNT_PERSON,
            UNDEFINED_DISCOUNT_PERSON
    );
    /**
     * Item-level columns whose value filter is switched off (setValueFilter(0)) in
     * setAppLevelAdjustments when the request carries no item or type criteria.
     */
    public static final List<String> BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS = List.of(
            ITEM_COST_DISCOUNT_PERSON,
            ITEM_DISCOUNTED_COST_PERSON
    );
    /**
     * Maps a value-filter key to the SQL expression it is compared with; every column is cast to
     * DECIMAL(19, 2), so BETWEEN and != comparisons run on two-decimal values. It is merged last
     * over the raw column maps in this class, so these expressions win when a raw pivot column has
     * the same name as a fixed key.
     */
    public static final Map<String, String> BILL_AUTDIT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.ofEntries(

            //Original cost column
            Map.entry(COST_PERSON, " CAST(BILLCOST  AS DECIMAL(19, 2)) "),
            //Calculated current Cost column
            Map.entry(CALCULATED_COST_PERSON, " CAST(DISCOUNTEDCOST  AS DECIMAL(19, 2)) "),
            //Calculated differences column
            Map.entry(CALCULATED_DIFF_PERSON, " CAST(CALCULATEDDIFF  AS DECIMAL(19, 2)) "),
            //Bill cost before any discounts
            Map.entry(BILL_BEFORE_DISCOUNT_PERSON, " CAST(ORIGINALCOST  AS DECIMAL(19, 2)) "),
            //Bill discount column
            Map.entry(BILL_DISCOUNT_PERSON, " CAST(BILLDISCOUNT  AS DECIMAL(19, 2)) "),
            //Total discount column
            Map.entry(TOTAL_DISCOUNT_PERSON, " CAST(TOTALDISCOUNT  AS DECIMAL(19, 2)) "),
            //Item cost column
            Map.entry(ITEM_COST_DISCOUNT_PERSON, " CAST(ITEMBILLCOST  AS DECIMAL(19, 2)) "),
            //Item discounted cost column
            Map.entry(ITEM_DISCOUNTED_COST_PERSON, " CAST(ITEMDISCOUNTEDCOST  AS DECIMAL(19, 2)) "),
            //Fixed taxes column
            Map.entry(FIXED_TAXES_DISCOUNT_PERSON, " CAST(MAKTUCOST  AS DECIMAL(19, 2)) "),
            //Other Non-Discounts column
            Map.entry(NON_DISCOUNT_PERSON, " CAST(NONDISCOUNT  AS DECIMAL(19, 2)) "),
            //Undefined Discounts column
            Map.entry(UNDEFINED_DISCOUNT_PERSON, " CAST(UNDEFINEDDISCOUNT AS DECIMAL(19, 2))  ")
    );
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * Only the five text columns receive the "string" format; numeric columns keep whatever format
     * the metadata already holds.
     */
    public static final Map<String, String> BILL_AUDIT_PERSON_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(GSM_NO_NAME_PERSON, FORMAT_STRING_VALUE),
            Map.entry(FIRST_NAME_PERSON, FORMAT_STRING_VALUE),
            Map.entry(TITLE_PERSON, FORMAT_STRING_VALUE),
            Map.entry(ORGANIZATION_PERSON, FORMAT_STRING_VALUE),
            Map.entry(LINE_TYPE_PERSON, FORMAT_STRING_VALUE)
    );
    /**
     * Left alignment applies to the same five text columns; setReportColumnAlign overwrites any
     * alignment already present for them.
     */
    public static final Map<String, String> BILL_AUDIT_PERSON_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(GSM_NO_NAME_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(FIRST_NAME_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(TITLE_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(ORGANIZATION_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(LINE_TYPE_PERSON, ALIGN_LEFT_VALUE)
    );
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String GSM_NO_FILTER_COLUMN_VALUE = "gsm-line";
    public static final String DATE_FILTER_COLUMN_VALUE = "date";
    public static final String TITLE_FILTER_COLUMN_VALUE = "personal-info";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    /**
     * Column value to filter trigger name, applied by setColumnFilterTriggers; firstName shares
     * the organization trigger and lineType shares the gsm-line trigger, and every numeric column
     * uses value-filters.
     */
    public static final Map<String, String> BILL_AUDIT_PERSON_FILTER_COLUMN_VALUES = Map.ofEntries(
            //Normal columns
            Map.entry(ORGANIZATION_PERSON, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(BILL_DATE_PERSON, DATE_FILTER_COLUMN_VALUE),
            Map.entry(GSM_NO_NAME_PERSON, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(FIRST_NAME_PERSON, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(TITLE_PERSON, TITLE_FILTER_COLUMN_VALUE),
            Map.entry(LINE_TYPE_PERSON, GSM_NO_FILTER_COLUMN_VALUE),
            //Cost
            Map.entry(COST_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(CALCULATED_COST_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(CALCULATED_DIFF_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(BILL_BEFORE_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(BILL_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TOTAL_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ITEM_COST_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ITEM_DISCOUNTED_COST_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(FIXED_TAXES_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(NON_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(UNDEFINED_DISCOUNT_PERSON, VALUE_FILTER_COLUMN_VALUE)
    );
    /**
     * Type hints passed to ReportUtility.getCustomColumnDefinitions when custom formulas are
     * resolved; every fixed numeric column, item columns included, is declared double.
     */
    public static final Map<String, String> BILL_DISCOUNT_AUDIT_DATA_TYPE_MAP = Map.ofEntries(
            Map.entry(COST_PERSON, "double"),
            Map.entry(CALCULATED_COST_PERSON, "double"),
            Map.entry(CALCULATED_DIFF_PERSON, "double"),
            Map.entry(BILL_BEFORE_DISCOUNT_PERSON, "double"),
            Map.entry(BILL_DISCOUNT_PERSON, "double"),
            Map.entry(TOTAL_DISCOUNT_PERSON, "double"),
            Map.entry(ITEM_COST_DISCOUNT_PERSON, "double"),
            Map.entry(ITEM_DISCOUNTED_COST_PERSON, "double"),
            Map.entry(FIXED_TAXES_DISCOUNT_PERSON, "double"),
            Map.entry(NON_DISCOUNT_PERSON, "double"),
            Map.entry(UNDEFINED_DISCOUNT_PERSON, "double")
    );
    /**
     * Window sums with an empty OVER () clause total the column across all rows of the result and
     * repeat that total on every row, so any single row carries the grand total.
     */
    public static final Map<String, String> BILL_AUDIT_CUSTOM_COLUMN_GRAND_TOTAL_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(COST_PERSON, " SUM(BILLCOST) OVER () "),
            Map.entry(CALCULATED_COST_PERSON, " SUM(DISCOUNTEDCOST) OVER () "),
            Map.entry(CALCULATED_DIFF_PERSON, " SUM(CALCULATEDDIFF) OVER () "),
            Map.entry(BILL_BEFORE_DISCOUNT_PERSON, " SUM(ORIGINALCOST) OVER () "),
            Map.entry(BILL_DISCOUNT_PERSON, " SUM(BILLDISCOUNT) OVER () "),
            Map.entry(TOTAL_DISCOUNT_PERSON, " SUM(TOTALDISCOUNT) OVER () "),
            Map.entry(ITEM_COST_DISCOUNT_PERSON, " SUM(ITEMBILLCOST) OVER () "),
            Map.entry(ITEM_DISCOUNTED_COST_PERSON, " SUM(ITEMDISCOUNTEDCOST) OVER () "),
            Map.entry(FIXED_TAXES_DISCOUNT_PERSON, " SUM(MAKTUCOST) OVER () "),
            Map.entry(NON_DISCOUNT_PERSON, " SUM(NONDISCOUNT) OVER () "),
            Map.entry(UNDEFINED_DISCOUNT_PERSON, " SUM(UNDEFINEDDISCOUNT) OVER () ")
    );

    /**
     * Returns a new mutable HashMap copy of the immutable Map.ofEntries result, so a caller can
     * add or replace entries without affecting later calls.
     */
    public static Map<String, ExportCellFormatEnums> getBillAuditPersonExcelFormat(BillListReportRequest request) {

        return new HashMap<>(Map.ofEntries(
                //Columns
                Map.entry(GSM_NO_NAME_PERSON, ExportCellFormatEnums.INTEGER),
                Map.entry(BILL_DATE_PERSON, ExportCellFormatEnums.DATE),
                //Cost Columns
                Map.entry(COST_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(CALCULATED_COST_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(CALCULATED_DIFF_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(BILL_BEFORE_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(BILL_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(TOTAL_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(ITEM_COST_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(ITEM_DISCOUNTED_COST_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(FIXED_TAXES_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(NON_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(UNDEFINED_DISCOUNT_PERSON, ExportCellFormatEnums.FLOAT)
        ));

    }

    //Set width dynamically for app columns
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        // Fills a width only where the attribute has none and the map has an entry; explicit
        // metadata widths are never overwritten, and attributes not in the map are left untouched.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth())
                        && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    //Set format dynamically for app columns
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customFormat) {
        // Unlike the width setter, this overwrites any existing format for every attribute whose
        // value is a key of the map.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> customFormat.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(customFormat.get(attribute.getValue())));
    }

    //Set align dynamically for app columns
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        // Overwrites alignment unconditionally for matching attribute values; attributes absent
        // from the map keep their current alignment.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> customAlignment.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    //Set app columns filter trigger dynamically
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        // Attributes whose value has no entry in the trigger map keep their existing filter
        // setting.
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    if (BILL_AUDIT_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(BILL_AUDIT_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                    }
                });
    }

    /**
     * Appends pivot-column filters to an existing clause. It keeps the request's value filters
     * whose column is not a fixed column, and applies them only when every one of those columns
     * appears in the custom raw column list. If any column is unknown, or no such filter exists,
     * nothing is appended. Example: filters on "cost" and "X" with raw list ["X"] leave only X,
     * and min 10, max 20 appends " WHERE [X]  BETWEEN  10  AND  20" to an empty builder.
     */
    @SuppressWarnings("unchecked")
    private static void pivotValueFilter(BillListReportRequest request, StringBuilder whereClause) {
        // Copies into an ArrayList so the filtered list can be indexed in the loop below; a null
        // or empty filter list yields an empty list and the method then appends nothing.
        List<ValueFilters> pivotValueFilters = !CollectionUtils.isEmpty(request.getValueFilters()) ?
                new ArrayList<>(request.getValueFilters().stream()
                        .filter(valueFilter -> !BILL_AUDIT_VALUE_FILTER_COLUMNS
                                .contains(valueFilter.getColumn())).toList()) :
                new ArrayList<>();
        // All-or-nothing check: containsAll over the remaining filter columns means a single
        // unrecognised pivot column suppresses every pivot condition.
        if (!CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) &&
                !CollectionUtils.isEmpty(pivotValueFilters) &&
                new HashSet<>(request.getCustomRawDateColumnList()).containsAll(pivotValueFilters
                        .stream().map(ValueFilters::getColumn).toList())) {

            // Joins with AND when the caller already wrote conditions (for example from
            // unitMinMaxValueFilterWhereClause), otherwise starts the clause with WHERE.
            whereClause.append(!whereClause.isEmpty() ? AND : WHERE);
            for (int i = 0; i < pivotValueFilters.size(); i++) {
                ValueFilters valueFilter = pivotValueFilters.get(i);
                // Bracket-quoting keeps pivot column names containing spaces or symbols usable as
                // identifiers.
                String column = quoteColumnName(valueFilter.getColumn());
                // numericLiteral throws NumberFormatException for text that is not a decimal
                // number, so a bad min or max fails the call instead of being written into the
                // clause.
                String min = numericLiteral(valueFilter.getMin());
                if (i > 0)
                    whereClause.append(AND);

                String clause;
                // Three forms: a normal filter uses BETWEEN min AND max; a negated filter with no
                // max becomes "!= min"; a negated filter with a max uses NOT BETWEEN.
                if (!valueFilter.isNotPattern())
                    clause = String.format("%s %s %s %s %s", column, BETWEEN, min, AND, numericLiteral(valueFilter.getMax()));
                else if (Objects.isNull(valueFilter.getMax()))
                    clause = String.format("%s %s %s", column, " != ", min);
                else
                    clause = String.format("%s %s %s %s %s", column, NOT_BETWEEN, min, AND, numericLiteral(valueFilter.getMax()));
                whereClause.append(clause);
            }
        }
    }

    /**
     * Builds a standalone WHERE clause for all valid value filters. Raw pivot column names map to
     * themselves (null entries and the literal text "null" are dropped), the fixed SQL expression
     * map is laid over them, and ReportUtility.getValidValueFilters picks the filters to use. Each
     * condition comes from getValueFilterCondition, joined by AND. With no valid filters the
     * returned builder is empty, so callers can test isEmpty before appending more.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(BillListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        Map<String, String> customRawDateMap = new HashMap<>();
        if (Objects.nonNull(request.getCustomRawDateColumnList())) {
            List<String> customRawDate = request.getCustomRawDateColumnList();
            // Collectors.toMap throws IllegalStateException if the raw column list holds the same
            // name twice.
            customRawDateMap = customRawDate.stream()
                    .filter(s -> s != null && !"null".equals(s))
                    .collect(Collectors.toMap(s -> s, s -> s));
        }
        // putAll runs after the raw entries, so a fixed key replaces a raw column with the same
        // name.
        customRawDateMap.putAll(BILL_AUTDIT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, customRawDateMap);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0)
                    whereClause.append(AND);
                whereClause.append(getValueFilterCondition(valueFilter, request));
            }
        }
        return whereClause;
    }

    /**
     * Wraps a name in square brackets and doubles any closing bracket inside it, so "a]b" becomes
     * "[a]]b]"; a null name yields "[null]".
     */
    private static String quoteColumnName(String name) {
        return "[" + (name == null ? null : name.replace("]", "]]")) + "]";
    }

    /**
     * Strips the text and reparses it as BigDecimal so only a plain decimal is emitted: " 1E3 "
     * becomes "1000" and "12.50" stays "12.50". Null passes through as null, and anything
     * unparsable throws NumberFormatException.
     */
    private static String numericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * Returns one SQL condition for a value filter, or "" when the column is neither a raw pivot
     * column nor a fixed column. Pivot columns are bracket-quoted; fixed columns use their DECIMAL
     * cast expression. Example: column "cost", negated, min "5", max "" gives " CAST(BILLCOST  AS
     * DECIMAL(19, 2))    !=  5".
     */
    public static String getValueFilterCondition(ValueFilters valueFilter, BillListReportRequest request) {
        String column = valueFilter.getColumn();
        String min = numericLiteral(valueFilter.getMin());
        String max = valueFilter.getMax();
        // max is normalised for every non-negated filter; for a negated filter it is left raw when
        // null or empty, because that case selects the "!=" form and never prints max.
        if (!valueFilter.isNotPattern() || (max != null && !max.equals("")))
            max = numericLiteral(max);
        Map<String, String> customRawDateMap = null;
        if (Objects.nonNull(request.getCustomRawDateColumnList())) {
            List<String> customRawDate = request.getCustomRawDateColumnList();
            // Unlike unitMinMaxValueFilterWhereClause, null and "null" entries are not filtered
            // out here, and duplicate names make toMap throw IllegalStateException.
            customRawDateMap = customRawDate.stream()
                    .collect(Collectors.toMap(
                            s -> s,
                            s -> quoteColumnName(s)
                    ));
        }
        // The fixed map is merged last in both branches, so fixed columns always take their cast
        // expression rather than a bracket-quoted name.
        if (customRawDateMap != null) {
            customRawDateMap.putAll(BILL_AUTDIT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
        } else {
            customRawDateMap = new HashMap<>(BILL_AUTDIT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
        }
        if (customRawDateMap.containsKey(column)) {
            String sqlColumnName = customRawDateMap.get(column);
            if (!valueFilter.isNotPattern())
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
            else if (valueFilter.getMax().equals(""))
                return String.format("%s %s %s", sqlColumnName, " != ", min);
            else
                return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
        }

        String sqlColumnName = BILL_AUTDIT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP.get(column);
        switch (column) {
            case COST_PERSON, CALCULATED_COST_PERSON, CALCULATED_DIFF_PERSON, BILL_BEFORE_DISCOUNT_PERSON,
                    BILL_DISCOUNT_PERSON, TOTAL_DISCOUNT_PERSON, ITEM_COST_DISCOUNT_PERSON, ITEM_DISCOUNTED_COST_PERSON,
                    FIXED_TAXES_DISCOUNT_PERSON, NON_DISCOUNT_PERSON, UNDEFINED_DISCOUNT_PERSON  -> {
                if (!valueFilter.isNotPattern())
                    return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                else if (valueFilter.getMax().equals(""))
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                else
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
            }

        }
        return "";
    }

    /**
     * True when no custom names were sent, or when every name is non-blank after strip; a single
     * blank or whitespace-only name makes it false.
     */
    public boolean isColumnNameNonEmpty(BillListReportRequest request) {
        return CollectionUtils.isEmpty(request.getCustomColumnNames())
                || request.getCustomColumnNames().stream().map(String::strip).noneMatch(String::isEmpty);
    }

    /**
     * Same rule as the name check, applied to the custom formula list.
     */
    public boolean isColumnFormulaNonEmpty(BillListReportRequest request) {
        return CollectionUtils.isEmpty(request.getCustomFormulas())
                || request.getCustomFormulas().stream().map(String::strip).noneMatch(String::isEmpty);
    }

    /**
     * True when both lists are null or they have equal sizes; the only caller in this class
     * invokes it after confirming both lists are non-empty.
     */
    public boolean doesCustomColumnIndicesMatch(BillListReportRequest request) {
        return (request.getCustomColumnNames() == null && request.getCustomFormulas() == null)
                || request.getCustomColumnNames().size() == request.getCustomFormulas().size();
    }

    /**
     * Validates the request's custom column names and formulas and turns them into
     * CustomColumnDefinition objects on the request. Messages come from the "messages" bundle in
     * the context user's locale. Names and formulas are checked for blanks, matching counts,
     * comparison operators, parser output and item-column use. The definitions are then resolved
     * through ReportUtility against the raw and fixed column maps, and any invalid result raises
     * UnprocessableEntityException. hasCustomColumnDefinitions is set only when resolution returns
     * at least one definition.
     */
    @SuppressWarnings("unchecked")
    public void transmuteCustomColumnFilters(BillListReportRequest request, boolean isList) throws UnprocessableEntityException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        List<CustomColumnDefinition> columnDefinitions = new ArrayList<>();
        // Blank names or formulas are rejected before any parsing takes place.
        if (!isColumnNameNonEmpty(request) || !isColumnFormulaNonEmpty(request))
            throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
        // The count check runs only when both lists are non-empty; if just one list is present, no
        // error is raised and the conversion block below is skipped, so no definitions are
        // produced.
        if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) &&
                !CollectionUtils.isEmpty(request.getCustomFormulas()) &&
                !doesCustomColumnIndicesMatch(request))
            throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
        if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) &&
                !CollectionUtils.isEmpty(request.getCustomFormulas())) {
            for (int i = 0; i < request.getCustomColumnNames().size(); i++) {
                String rawFormula = request.getCustomFormulas().get(i);
                // Formulas must be arithmetic; any >, < or = character, including inside "!=",
                // rejects the formula with its raw text in the message.
                if (rawFormula.contains(">") || rawFormula.contains("<") || rawFormula.contains("=") || rawFormula.contains("!="))
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));

                // ReportHelper.rangeParser must return at least one entry; only the first parsed
                // entry becomes the column formula.
                List<String> formulas = ReportHelper.rangeParser(rawFormula);
                if (CollectionUtils.isEmpty(formulas))
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));

                // Formulas that mention itemCost or itemDiscountedCost are allowed only when the
                // request has a type filter.
                if (!request.getHasTypeFilter() && formulas.stream().anyMatch(f -> f.contains("itemCost") || f.contains("itemDiscountedCost")))
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));

                columnDefinitions.add(CustomColumnDefinition.builder()
                        .columnName(request.getCustomColumnNames().get(i))
                        .columnFormula(formulas.get(0))
                        .build());
            }
            // The unresolved definitions are stored on the request before
            // ReportUtility.getCustomColumnDefinitions, which receives the request; if resolution
            // returns none, these unresolved definitions stay on the request without the flag.
            request.setCustomColumnDefinitions(columnDefinitions);
            Map<String, String> customRawDateMap = new HashMap<>();
            if (Objects.nonNull(request.getCustomRawDateColumnList())) {
                List<String> customRawDate = request.getCustomRawDateColumnList();
                // Raw pivot columns map to " ISNULL({name},0) ", so a missing pivot value counts
                // as 0 in formula arithmetic; null and "null" entries are skipped, and duplicate
                // names throw IllegalStateException.
                customRawDateMap = customRawDate.stream()
                        .filter(s -> s != null && !"null".equals(s))
                        .collect(Collectors.toMap(s -> s, s -> " ISNULL({" + s + "},0) "));
            }
            customRawDateMap.putAll(BILL_AUTDIT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
            List<CustomColumnDefinition> customColumnDefinitions = ReportUtility.getCustomColumnDefinitions(request
                    , BILL_DISCOUNT_AUDIT_DATA_TYPE_MAP, customRawDateMap
                    , false);
            // Reports only the first invalid definition's formula, even when several are invalid.
            if (!customColumnDefinitions.isEmpty() && customColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
                String invalidFormula = customColumnDefinitions.stream().filter(CustomColumnDefinition::isInvalid)
                        .map(CustomColumnDefinition::getColumnFormula).findFirst().orElse("");
                throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
            }
            if (!customColumnDefinitions.isEmpty()) {
                request.setHasCustomColumnDefinitions(true);
                request.setCustomColumnDefinitions(customColumnDefinitions);
            }
        }
    }

    /**
     * Returns the grand total of custom column 1 to 5 as text; the numbers match the "optional1"
     * to "optional5" attributes created in setAppLevelAdjustments. Any other number, or a null
     * total, yields "".
     */
    public String  getOptionalGrandTotal(ReportModel billListReport, int columnNumber) {
        Object grandTotal = null;

        switch (columnNumber) {
            case 1:
                grandTotal = billListReport.getGrandTotalOptional1();
                break;
            case 2:
                grandTotal = billListReport.getGrandTotalOptional2();
                break;
            case 3:
                grandTotal = billListReport.getGrandTotalOptional3();
                break;
            case 4:
                grandTotal = billListReport.getGrandTotalOptional4();
                break;
            case 5:
                grandTotal = billListReport.getGrandTotalOptional5();
                break;
        }

        return grandTotal == null ? "" : grandTotal.toString();
    }


    /**
     * Applies the constant alignment, format, width and filter maps, then sets visibility rules
     * from the request's date span, item criteria and subscriber setting. It appends pivot columns
     * (at most 50) and custom formula columns (at most 5) after the existing attributes, and
     * finally replaces each attribute's text and tooltip with bundle messages. The request's
     * custom raw column list is read without a null check here.
     */
    @SuppressWarnings("unchecked")
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, BillListReportRequest request) {
        User user = ContextManager.get().getUser();
        setReportColumnAlign(reportMetaDataEntity, BILL_AUDIT_PERSON_REPORT_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, BILL_AUDIT_PERSON_REPORT_COLUMN_FORMAT);
        setReportColumnWidth(reportMetaDataEntity, BILL_DISCOUNT_AUDIT_PERSON_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);

        //item columns only enable when request item criteria applied
        boolean isItems = CollectionUtils.isEmpty(request.getBillItem())
                && CollectionUtils.isEmpty(request.getType1())
                && CollectionUtils.isEmpty(request.getType2())
                && CollectionUtils.isEmpty(request.getType3())
                && (Objects.isNull(request.getType1BF()) || request.getType1BF().contains(-1))
                && (Objects.isNull(request.getType2BF()) || request.getType2BF().contains(-1))
                && (Objects.isNull(request.getType3BF()) || request.getType3BF().contains(-1))
                && CollectionUtils.isEmpty(request.getBillItemBF());

        // Dates must match "yyyy-MM-dd HH:mm:ss" or LocalDateTime.parse throws
        // DateTimeParseException; a missing start or end defaults to the current time, so a
        // missing bound counts toward the span.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime startDate = Objects.nonNull(request.getDateStart())
                ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        LocalDateTime endDate = Objects.nonNull(request.getDateEnd())
                ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();
        // Counts whole months only: a span of one month and 20 days gives 1, which keeps
        // billDate's existing visibility, while two full months gives 2 and forces visibility 2.
        long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);

        // When no billDate attribute exists, a detached new Attribute is used, so the visibility
        // set below changes nothing in the metadata; the item-cost and gsmNo lookups follow the
        // same pattern.
        Attribute billDateAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("billDate"))
                .findAny().orElseGet(Attribute::new);
        // Falls back to 1 when the attribute has no visibility, which also guarantees
        // billDateAttr.getVisible() is non-null in the chart-icon check further down.
        Integer billDateVisible = dateCount > 1 ? 2 : Objects.requireNonNullElse(billDateAttr.getVisible(), 1);
        billDateAttr.setVisible(billDateVisible);

        Attribute itemCostAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("itemCost"))
                .findAny().orElseGet(Attribute::new);
        // isItems is true only when no bill-item or type criterion is set; a type BF list counts
        // as unset when it is null or contains -1. In that case both item columns get visibility
        // 3, otherwise they keep their value or 0.
        Integer itemCostVisible = isItems ? 3 : Optional.ofNullable(itemCostAttr.getVisible()).orElse(0);
        itemCostAttr.setVisible(itemCostVisible);

        Attribute itemDiscountedCostAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("itemDiscountedCost"))
                .findAny().orElseGet(Attribute::new);
        Integer itemDiscountedCostVisible = isItems ? 3 : Optional.ofNullable(itemDiscountedCostAttr.getVisible()).orElse(0);
        itemDiscountedCostAttr.setVisible(itemDiscountedCostVisible);

        // With no item criteria, value filtering is also disabled on both item columns.
        if (isItems) {
            reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attribute -> BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                    .forEach(attribute -> attribute.setValueFilter(0));
        }

        Attribute gsmNo = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals("gsmNo"))
                .findAny().orElseGet(Attribute::new);
        // The GSM number column gets a filter action that redirects to the bill list report.
        gsmNo.setAction(ActionAttr.builder()
                .type("filter")
                .redirectToDifferentReport(true)
                .redirectUrl("/report/bill/list/all")
                .build());
        // For subscriber setting 2, attributes at visibility 2 switch to 1. The test is
        // FIRST_NAME_PERSON.contains(value), so it matches every attribute whose value is a
        // substring of "firstName", not only an exact match.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 2) {
            reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attribute -> FIRST_NAME_PERSON.contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }

        List<Attribute> attributes = new ArrayList<>();
        // Sorts pivot names by their first 18 characters, lowercased with Turkish rules (so "I"
        // folds to dotless "ı"); the sort is stable, so names sharing that prefix keep their
        // incoming order.
        List<String> customColumnList = request.getCustomRawDateColumnList()
                .stream()
                .sorted(Comparator.comparing(s -> s.substring(0, Math.min(s.length(), 18)).toLowerCase(new Locale("tr", "TR"))))
                .collect(Collectors.toList());

        // At most 50 pivot columns are added, taken from the sorted list; with 60 raw names, the
        // 50 that sort first are kept.
        for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 50); j++) {
            Attribute attribute = new Attribute();
            String columnValue = customColumnList.get(j);
            attribute.setTooltip(columnValue);
            attribute.setText(columnValue);
            attribute.setSortable(true);
            attribute.setValue(columnValue);
            // Names containing "Profilindeki Kalemler" get width 180; all other pivot columns get
            // 150.
            attribute.setWidth(columnValue.contains("Profilindeki Kalemler") ? 180 : 150);
            attribute.setPivot(true);
            attribute.setValueWrapper("discountPivot");
            attribute.setValueFilter(1);
            attribute.setFilter(VALUE_FILTER_COLUMN_VALUE);
            // The three option lookups run once per pivot column with the same company, user and
            // profile ids.
            ReportOptionEntity newReportOptionsByCompany = reportOptionsService.getByCompanyIdNewReportOptions(user.getCompanyId());
            ReportOptionEntity newReportOptionsByUser = reportOptionsService.getByUserIdNewReportOptions(user.getUserId());
            ReportOptionEntity newReportOptionsByProfile = reportOptionsService.getByProfileIdNewReportOptions(user.getProfileId());
            boolean isInCompanyList = false;
            boolean isInUserList = false;
            boolean isInProfileList = false;
            // Each options list is comma separated; entries are trimmed and compared exactly with
            // the column name.
            if (newReportOptionsByCompany != null) {
                String[] companyColumnList = newReportOptionsByCompany.getColumnList().split(",");
                for (String column : companyColumnList) {
                    if (Objects.equals(attribute.getValue(), column.trim())) {
                        isInCompanyList = true;
                        break;
                    }
                }
            }
            if (newReportOptionsByProfile != null) {
                String[] profileColumnList = newReportOptionsByProfile.getColumnList().split(",");
                for (String column : profileColumnList) {
                    if (Objects.equals(attribute.getValue(), column.trim())) {
                        isInProfileList = true;
                        break;
                    }
                }
            }
            if (newReportOptionsByUser != null) {
                String[] userColumnList = newReportOptionsByUser.getColumnList().split(",");
                for (String column : userColumnList) {
                    if (Objects.equals(attribute.getValue(), column.trim())) {
                        isInUserList = true;
                        break;
                    }
                }
            }

            // The first matching case wins: the literal name "null", a company match or a profile
            // match gives 3; a user-only match gives 0; any other column gives 1. A column listed
            // by both company and user therefore gets 3.
            if (Objects.equals(columnValue, "null")) {
                attribute.setVisible(3);
            } else if (isInCompanyList) {
                attribute.setVisible(3);
            } else if (isInProfileList) {
                attribute.setVisible(3);
            } else if (isInUserList) {
                attribute.setVisible(0);
            } else {
                attribute.setVisible(1);
            }
            attributes.add(attribute);
        }
        // The chart icon is hidden when billDate visibility is not 1 and the sort key, with "-"
        // removed and stripped (for example "-optional1" becomes "optional1"), equals a custom
        // column placeholder name.
        if (request.isHasCustomColumnDefinitions()) {
            // hides chart icon if order by custom column are added
            if (!billDateAttr.getVisible().equals(1) &&
                    request.getCustomColumnDefinitions()
                            .stream()
                            .anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                                    .equals(request.getSort().replace("-", "").strip())
                            )) {
                request.setHideChartIcon(true);
            }
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five custom columns are added, with values "optional1" to "optional5" lining
            // up with getOptionalGrandTotal; any further definitions get no column.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
        }
        // Pivot and custom columns go after all metadata attributes, so they also take part in the
        // localisation pass below.
        reportMetaDataEntity.getAttributes().addAll(attributes);
        reportMetaDataEntity
                .getAttributes()
                .forEach(attribute -> {
                    try {
                        // Tooltip and text are treated as bundle keys. If the tooltip resolves but
                        // the text key is missing, the tooltip stays translated while the text
                        // keeps its raw value; pivot names without a bundle entry stay as they
                        // are, and only a warning is logged.
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    } catch (MissingResourceException ignore) {
                        this.getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
                    }
                });
    }

    /**
     * Spring passes the options service here; setAppLevelAdjustments needs it whenever the request
     * supplies custom raw columns.
     */
    public BillDiscountAuditUtility(final IReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }
}
