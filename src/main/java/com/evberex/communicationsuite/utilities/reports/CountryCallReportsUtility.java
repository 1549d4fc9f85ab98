/*
 * Prepares a country-based call summary report by adjusting column metadata and producing SQL text
 * fragments from a report request. The instance methods change the attribute list of a
 * ReportMetaDataEntity in place (widths, formats, alignment, filter kinds, localized text, custom
 * columns), and setAppLevelAdjustments calls them in a fixed order. The static methods return SQL
 * pieces that a caller stitches into one query: a WHERE clause from value filters and unit bounds,
 * plus a row-detail column expression with its matching GROUP BY suffix and LEFT JOINs, chosen by
 * the detail key and call direction. Numeric request values mostly pass through numericLiteral
 * before being placed in SQL.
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
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCountryCallService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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

@Component
public class CountryCallReportsUtility implements LoggerSupport {

    /**
     * SQL keywords carry their own surrounding spaces, so the builders can append them directly
     * with no extra separators.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    public static final String COUNTRY_NAME = "country";
    public static final String COUNTRY_CALLCOUNT = "callCount";
    public static final String COUNTRY_LEGCOUNT = "legCount";
    public static final String COUNTRY_DURATION = "duration";
    public static final String COUNTRY_COST = "cost";
    public static final String COUNTRY_CHARTS = "chart";
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String LOCATION_COLUMN_VALUE = "location";

    /**
     * Detail keys broken down by numeric ranges; each one has its own branch in
     * prepareBreakdownQueryStringForRowDetailColumn.
     */
    public static final List<String> SUB_DETAILS_BY_NUMBER_RANGES = List.of("duration", "ringDuration", "totalDuration", "hours");

    /**
     * setReportColumnFormat always applies this, so the country column is always formatted as a
     * string.
     */
    public static final Map<String, String> COUNTRY_CALL_REPORT_COLUMN_FORMAT = Map.ofEntries(
            entry(COUNTRY_NAME, FORMAT_STRING_VALUE)
    );

    /**
     * Applied only when the request's durationType is 3, the same case in which formatDuration
     * leaves the duration header unchanged.
     */
    public static final Map<String, String> COUNTRY_CALL_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            entry(COUNTRY_DURATION, FORMAT_STRING_VALUE)
    );
    public static final Map<String, String> COUNTRY_CALL_REPORT_COLUMN_ALIGN = Map.ofEntries(
            entry(COUNTRY_NAME, ALIGN_LEFT_VALUE)
    );
    /**
     * Filter widget kind for each column, copied into attributes by setColumnFilterTriggers:
     * location picking for the country, numeric value filters for the four measures.
     */
    public static final Map<String, String> COUNTRY_CALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(COUNTRY_NAME, LOCATION_COLUMN_VALUE),
            entry(COUNTRY_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(COUNTRY_LEGCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(COUNTRY_DURATION, VALUE_FILTER_COLUMN_VALUE),
            entry(COUNTRY_COST, VALUE_FILTER_COLUMN_VALUE)
    );
    /**
     * Default widths that setReportColumnWidth uses only for attributes whose width is still null,
     * so widths already set on the metadata win.
     */
    public static final Map<String, Integer> COUNTRY_CALL_COLUMN_WIDTHS = Map.ofEntries(
            entry("country", 180),
            entry("chart", 25),
            entry("callCount", 140),
            entry("duration", 120),
            entry("legCount", 140),
            entry("cost", 140)
    );
    /**
     * The three export style maps differ only in how the duration column is written: as an integer
     * here, as a float in the second, and as seconds turned into hours-minutes-seconds in the
     * third.
     */
    public static final Map<String, ExportCellFormatEnums> COUNTRY_CALL_ALL_LIST_EXPORT_STYLE_MAP =
            Map.of(COUNTRY_CALLCOUNT, ExportCellFormatEnums.INTEGER,
                    COUNTRY_LEGCOUNT, ExportCellFormatEnums.INTEGER,
                    COUNTRY_DURATION, ExportCellFormatEnums.INTEGER,
                    COUNTRY_COST, ExportCellFormatEnums.FLOAT);

    public static final Map<String, ExportCellFormatEnums> COUNTRY_CALL2_ALL_LIST_EXPORT_STYLE_MAP =
            Map.of(COUNTRY_CALLCOUNT, ExportCellFormatEnums.INTEGER,
                    COUNTRY_LEGCOUNT, ExportCellFormatEnums.INTEGER,
                    COUNTRY_DURATION, ExportCellFormatEnums.FLOAT,
                    COUNTRY_COST, ExportCellFormatEnums.FLOAT);

    public static final Map<String, ExportCellFormatEnums> COUNTRY_CALL3_ALL_LIST_EXPORT_STYLE_MAP =
            Map.of(COUNTRY_CALLCOUNT, ExportCellFormatEnums.INTEGER,
                    COUNTRY_LEGCOUNT, ExportCellFormatEnums.INTEGER,
                    COUNTRY_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS,
                    COUNTRY_COST, ExportCellFormatEnums.FLOAT);

    /**
     * Maps request column keys to SQL column names for value filters; the custom columns optional1
     * to optional5 map to themselves. The map holds nine pairs and Map.of takes at most ten, so
     * more entries would need Map.ofEntries.
     */
    public static final Map<String, String> COUNTRY_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.of(
            "callCount", " CALLCOUNT ",
            "legCount", " LEGCOUNT ",
            "duration", " DURATION ",
            "cost", " COST ",
            "optional1", "optional1", "optional2", "optional2", "optional3", "optional3", "optional4", "optional4", "optional5", "optional5"
    );

    /**
     * Each measure is cast to DECIMAL(19,2), so formulas built from these fragments divide and
     * multiply in decimal rather than integer arithmetic.
     */
    public static final Map<String, String> COUNTRY_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry("callCount", " CAST(CALLCOUNT AS DECIMAL(19,2)) "),
            entry("legCount", " CAST(LEGCOUNT AS DECIMAL(19,2)) "),
            entry("duration", " CAST(DURATION AS DECIMAL(19,2)) "),
            entry("cost", " CAST(COST AS DECIMAL(19,2)) ")
    );

    /**
     * SUM over an empty OVER() window repeats the total of the whole result set on every row,
     * which lets a grand total sit beside each row without a separate query.
     */
    public static final Map<String, String> COUNTRY_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry("callCount", " SUM(CALLCOUNT) OVER() "),
            entry("legCount", " SUM(LEGCOUNT) OVER() "),
            entry("duration", " SUM(DURATION) OVER() "),
            entry("cost", " SUM(COST) OVER() ")
    );
    /**
     * Same casts as the plain formula map, but on the DETAIL-suffixed columns that appear when
     * rows are broken down by a detail.
     */
    public static final Map<String, String> COUNTRY_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry("callCount", " CAST(CALLCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry("legCount", " CAST(LEGCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry("duration", " CAST(DURATIONDETAIL AS DECIMAL(19,2)) "),
            entry("cost", " CAST(COSTDETAIL AS DECIMAL(19,2)) ")
    );
    /**
     * Grand totals over the DETAIL-suffixed columns, computed with the same empty-window SUM as
     * the plain grand-total map.
     */
    public static final Map<String, String> COUNTRY_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry("callCount", " SUM(CALLCOUNTDETAIL) OVER() "),
            entry("legCount", " SUM(LEGCOUNTDETAIL) OVER() "),
            entry("duration", " SUM(DURATIONDETAIL) OVER() "),
            entry("cost", " SUM(COSTDETAIL) OVER() ")
    );

    /**
     * Value type hints for the two columns that are not plain counts.
     */
    public static final Map<String, String> COUNTRY_DATA_TYPE_MAP = Map.ofEntries(
            entry("duration", "duration"),
            entry("cost", "double")
    );

    /**
     * Fills a width only where the attribute has none and its value key is in the map. For
     * example, a "chart" attribute with a null width gets 25, while one that already has 60 keeps
     * 60.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> widthMap) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> Objects.isNull(attribute.getWidth()) &&
                        widthMap.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(widthMap.get(attribute.getValue())));
    }

    /**
     * Overwrites the filter of every attribute whose value is a key of the map; attributes not in
     * the map keep whatever filter they had.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    if (COUNTRY_CALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                        attribute.setFilter(COUNTRY_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                });
    }

    /**
     * Country is always set to the string format, and duration is set to it as well only when
     * durationType is 3. A null durationType skips the second step, and nothing else in the
     * request is read.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        reportMetaDataEntity.getAttributes().stream().filter(att ->
                        COUNTRY_CALL_REPORT_COLUMN_FORMAT.containsKey(att.getValue()))
                .forEach(att -> att.setFormat(COUNTRY_CALL_REPORT_COLUMN_FORMAT.get(att.getValue())));
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(3)) {
                reportMetaDataEntity.getAttributes().stream().filter(att ->
                                COUNTRY_CALL_REPORT_DURATION_COLUMN_FORMAT.containsKey(att.getValue()))
                        .forEach(att -> att.setFormat(COUNTRY_CALL_REPORT_DURATION_COLUMN_FORMAT.get(att.getValue())));
            }
        }
    }

    /**
     * Sets alignment from any map keyed by attribute value; the caller passes
     * COUNTRY_CALL_REPORT_COLUMN_ALIGN, which left-aligns only the country column.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> formatMap) {
        reportMetaDataEntity.getAttributes().stream().filter(attr ->
                        formatMap.containsKey(attr.getValue()))
                .forEach(attr -> attr.setAlign(formatMap.get(attr.getValue())));
    }

    /**
     * Appends a unit suffix to the duration header and tooltip. durationType 2 selects the minute
     * key, 3 returns with no change, and null or any other value selects the second key. If no
     * attribute has the value "duration", a detached new Attribute takes the changes, so the
     * metadata is left as it was.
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

        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(att -> att.getValue().equals("duration"))
                .findFirst().orElse(new Attribute());
        try {
            // Text is set before the tooltip lookup runs, so if only the tooltip key is missing,
            // the header has already changed when the warning is logged. The composed result looks
            // like header + "(" + unit + ".)".
            durationAttr.setText(bundle.getString("call_list_country_header_duration") + "(" + bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(bundle.getString("call_list_country_tooltip_duration") + "(" + bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }


    /**
     * Result starts empty and gains " WHERE " only if some condition applies, so callers can
     * append it to a query as is. Valid value filters are joined with AND first. Unit bounds on
     * DISTINCTCOUNT then follow, but only when a detail is set. With min 2 and max 5 the range is
     * kept inclusively (>= 2 AND <= 5); with notPattern it is kept outside, as ( < 2 OR > 5 ).
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> validValueFilterList = ReportUtility.getValidValueFilters(request, COUNTRY_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);

        if (!validValueFilterList.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < validValueFilterList.size(); i++) {
                ValueFilters valueFilter = validValueFilterList.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(request, valueFilter));
            }
        }

        // numericLiteral parses the bounds as BigDecimal, so non-numeric text throws
        // NumberFormatException here instead of reaching the SQL.
        String min = numericLiteral(request.getUnitMin());
        String max = numericLiteral(request.getUnitMax());

        if ((min != null || max != null) && request.getDetail() != null) {
            // Chooses WHERE when no value filter was written, and AND to join onto the
            // value-filter conditions otherwise.
            whereClause.append(whereClause.isEmpty() ? WHERE : AND);

            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                // The parentheses keep the OR of the two outside-range tests together when this
                // block follows earlier AND conditions.
                whereClause.append(" (");
                if (min != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", min));
                }

                if (max != null) {
                    if (min != null) {
                        whereClause.append(OR);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", max));
                }
                whereClause.append(") ");
            } else {
                if (min != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", min));
                }

                if (max != null) {
                    if (min != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", max));
                }
            }
        }

        return whereClause;
    }

    /**
     * Returns one condition for a single value filter. For the four built-in measures the
     * condition is always built. For optional columns it is built only when the request declares
     * custom column definitions. Any other column yields "1=1", which is always true and so keeps
     * the AND chain in unitMinMaxValueFilterWhereClause valid. A null column makes the string
     * switch throw NullPointerException.
     */
    public static String getValueFilterCondition(CallListReportNuxtRequest request, ValueFilters valueFilter) {
        String column = valueFilter.getColumn();
        String min = numericLiteral(valueFilter.getMin());
        String max = numericLiteral(valueFilter.getMax());
        String sqlColumnName = COUNTRY_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        // Builds the condition from the captured min and max. Without notPattern it is BETWEEN min
        // AND max; for cost 10 to 20 that gives roughly "COST BETWEEN 10 AND 20". With notPattern
        // it is NOT BETWEEN when a max is present, and "!= min" when no max is present.
        Function<Boolean, String> buildCondition = (isNotPattern) -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
            }
            if (max != null && !max.isEmpty()) {
                return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
            }
            return String.format("%s %s %s", sqlColumnName, " != ", min);
        };

        switch (column) {
            case "callCount", "cost", "legCount", "duration" -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional"))
                    return buildCondition.apply(valueFilter.isNotPattern());
            }
        }

        return "1=1";
    }

    /**
     * Normalizes a number for SQL text: null gives null, and blank text is returned unchanged.
     * Anything else is stripped and parsed as BigDecimal, then printed without an exponent. For
     * example, " 1E+3 " becomes "1000" and "007" becomes "7". Non-numeric text throws
     * NumberFormatException.
     */
    private static String numericLiteral(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        if (text.isBlank()) {
            return text;
        }
        return new BigDecimal(text.strip()).toPlainString();
    }

    /**
     * Each fragment starts with a comma so it can be appended after an existing GROUP BY list. It
     * groups by the same columns that getRowDetailColumnName reads for that detail; ringDuration
     * and totalDuration, for instance, need DURATION, STARTDATETIME and ENDDATETIME. A null or
     * unknown detail gives "".
     */
    public static String getRowDetailGroupByClause(String detail) {
        if (detail == null) {
            return "";
        }

        return switch (detail) {
            case "title" -> ", TITLE ";
            case "userType" -> ", TYPENAME ";
            case "duration" -> ", DURATION ";
            case "companies" -> " ,COMPANYNAME ";
            case "sites" -> " ,SITENAME ";
            case "departments" -> " ,DEPARTMENTNAME ";
            case "personnel" -> " ,FIRSTNAME ";
            case "ringDuration", "totalDuration" -> ", DURATION, STARTDATETIME, ENDDATETIME ";
            case "days", "hours" -> ",STARTDATETIME ";
            case "noteHeader" -> ", nn.NOTEID, HEADER ";
            case "months" -> ",datepart(MM, D.[Date]),Year ";
            case "quarters" -> ",datepart(QQ, D.[Date]),Year ";
            case "callType" -> " ,CALLTYPE  ";
            case "callDir" -> " ,CALLDIRTYPE  ";
            default -> "";
        };
    }

    /**
     * Chooses the SELECT expression that labels each row by the request's detail. A null detail
     * falls back to the title expression. Any key not listed, noteHeader included, gets the
     * note-header expression, which relies on the nn and nh aliases that getRowDetailTableJoin
     * adds for noteHeader. setAppLevelAdjustments clears detail keys outside its allowed list.
     * relevantDirection matters only for callType and callDir.
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request, String relevantDirection) {
        if (request.getDetail() == null) {
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }
        switch (request.getDetail()) {
            case "userType" -> {
                return "CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END ";
            }
            case "duration" -> {
                // Range-based details delegate to prepareBreakdownQueryStringForRowDetailColumn,
                // which turns the request's breakdown list into a CASE expression.
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "duration");
            }
            case "title" -> {
                return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
            }
            case "ringDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "ringDuration");
            }
            case "totalDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "totalDuration");
            }
            case "companies" -> {
                return " COMPANYNAME ";
            }
            case "sites" -> {
                return " SITENAME ";
            }
            case "departments" -> {
                return " DEPARTMENTNAME ";
            }
            case "personnel" -> {
                return " FIRSTNAME ";
            }
            // DATENAME with weekday gives the day name of the call start; a null start becomes
            // '-'.
            case "days" -> {
                return " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            }
            case "months" -> {
                return " DATEPART(MONTH, d.Date) ";
            }
            case "quarters" -> {
                return " DATEPART(QUARTER, d.Date) ";
            }
            case "hours" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "hours");
            }
            case "callType" -> {
                return getCallTypeBreakdown(relevantDirection);
            }
            case "callDir" -> {
                return getCallDirectionBreakdown(request, relevantDirection);
            }
            default -> {
                return " CASE WHEN nn.NOTEID IS NULL OR nn.NOTEID = 0 THEN 'without_call_note' ELSE nh.HEADER END ";
            }
        }
    }

    /**
     * The outgoing and incoming directions read CALLTYPE from their own table alias, oc or ic.
     * Both internal directions instead label a call by whether the starter and end company ids are
     * equal. Any other direction gives "", and a null direction makes the switch throw
     * NullPointerException.
     */
    public static String getCallTypeBreakdown(String relevantDirection) {

        switch (relevantDirection) {
            case "OUTGOING" -> {
                return " CAST(oc.CALLTYPE AS NVARCHAR) ";
            }
            case "INCOMING" -> {
                return " CAST(ic.CALLTYPE AS NVARCHAR) ";
            }
            case "STARTERINTERNAL", "ENDINTERNAL" -> {
                return " CASE WHEN STARTERCOMPANYID =ENDCOMPANYID THEN 'Personel' WHEN STARTERCOMPANYID !=ENDCOMPANYID THEN 'Grup Personel' END ";
            }
            default -> {
                return "";
            }
        }

    }

    /**
     * Arrow cases do not fall through: when a matched direction has no inner branch that returns,
     * control leaves the switch and reaches the final return "". For example, OUTGOING with detail
     * "internal" but showInternalCalls false gives "". Both internal directions return labels only
     * when showInternalCalls is true.
     */
    public static String getCallDirectionBreakdown(CallListReportNuxtRequest request, String direction) {


        switch (direction) {
            case "OUTGOING" -> {
                if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                    // With allCallDirections, the SQL builds the label from each row's CALLDIRTYPE
                    // plus a direction word, instead of using one constant.
                    return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing')";
                } else if ("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls()) {
                    return "'Outgoing_external'";
                } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                    return "'Outgoing'";
                }
            }
            case "INCOMING" -> {
                if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                    return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming')";
                } else if ("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls()) {
                    return "'Incoming_external'";
                } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                    return "'Incoming'";
                }
            }
            case "STARTERINTERNAL" -> {
                if (request.isShowInternalCalls()) {
                    if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                        // Internal directions have no CALLDIRTYPE column in this expression, so
                        // fixed quoted literals stand in for it.
                        return "'6'";
                    } else if ("internal".equals(request.getCallDirectionDetail())) {
                        return "'Outgoing_Internal'";
                    } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                        return "'Outgoing'";
                    }
                }

            }
            case "ENDINTERNAL" -> {
                if (request.isShowInternalCalls()) {
                    if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                        return "'7'";
                    } else if ("internal".equals(request.getCallDirectionDetail())) {
                        return "'Incoming_Internal'";
                    } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                        return "'Incoming'";
                    }
                }
            }
            default -> {
                return "";
            }
        }
        // Reached when a matched case returned nothing, because the call-direction detail did not
        // match or internal calls are hidden.
        return "";
    }

    /**
     * Supplies the LEFT JOINs that the row-detail column expressions rely on, through the aliases
     * u, U/UT, c, s, d and nn/nh. Outgoing rows join through oc and incoming rows through ic.
     * Internal directions get no join, and so do details that read only call columns, such as
     * days, months, the durations and callType. A null detail returns "" before the direction is
     * checked, while a null direction throws NullPointerException.
     */
    public static String getRowDetailTableJoin(String detail, String relevantDirection) {
        if (detail == null) {
            return "";
        }
        switch (relevantDirection) {
            case "OUTGOING" -> {
                switch (detail) {
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    }
                    case "companies" -> {
                        return " LEFT JOIN Company c ON c.COMPANYID = oc.COMPANYID ";
                    }
                    case "sites" -> {
                        return " LEFT JOIN Sites s ON s.SITEID = oc.STARTERSITEID ";
                    }
                    case "departments" -> {
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ";
                    }
                    case "personnel" -> {
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = oc.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                    case "noteHeader" -> {
                        // nn.TITLE holds the header id as text, so it is cast to BIGINT to join
                        // against CallNoteHeaders.ID.
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    default -> {
                        return "";
                    }
                }
            }
            case "INCOMING" -> {
                switch (detail) {
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    }
                    case "companies" -> {
                        return " LEFT JOIN Company c ON c.COMPANYID = ic.COMPANYID ";
                    }
                    case "sites" -> {
                        return " LEFT JOIN Sites s ON s.SITEID = ic.STARTERSITEID ";
                    }
                    case "departments" -> {
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ";
                    }
                    case "personnel" -> {
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = ic.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    default -> {
                        return "";
                    }
                }
            }
            default -> {
                return "";
            }
        }

    }

    /**
     * Builds a CASE expression that labels each row with the index of the first breakdown range it
     * falls in; SQL CASE takes the first WHEN that matches. For example, duration with a breakdown
     * of min 0, max 30 and index 1 adds "WHEN DURATION BETWEEN 0 AND 30 THEN '1'". Unmatched rows
     * get the ELSE label.
     */
    private static String prepareBreakdownQueryStringForRowDetailColumn(List<Breakdown> breakdownList, String type) {
        StringBuilder query = new StringBuilder(" CASE ");

        switch (type) {
            case "duration" -> {
                breakdownList.forEach(breakdown ->
                        query.append(" WHEN DURATION BETWEEN ")
                                .append(numericLiteral(breakdown.getMin()))
                                .append(AND)
                                .append(numericLiteral(breakdown.getMax()))
                                .append(" THEN '")
                                .append(breakdown.getIndex())
                                .append("' ")
                );
                query.append(" ELSE 'DIGER' END ");
            }
            case "ringDuration" -> {
                // Ring time is taken as elapsed seconds from start to end minus the talk DURATION.
                breakdownList.forEach(breakdown ->
                        query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                                .append(numericLiteral(breakdown.getMin()))
                                .append(AND)
                                .append(numericLiteral(breakdown.getMax()))
                                .append(" THEN '")
                                .append(breakdown.getIndex())
                                .append("' ")
                );
                query.append(" ELSE 'DIGER' END ");
            }
            case "totalDuration" -> {
                // Total duration is the full elapsed seconds between start and end, talk time
                // included.
                breakdownList.forEach(breakdown ->
                        query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                                .append(numericLiteral(breakdown.getMin()))
                                .append(AND)
                                .append(numericLiteral(breakdown.getMax()))
                                .append(" THEN '")
                                .append(breakdown.getIndex())
                                .append("' ")
                );
                query.append(" ELSE 'DIGER' END ");
            }

            case "hours" -> {
                // Each hour band starts at the previous band's max, so only maxes are read from
                // the request. AtomicInteger lets the lambda update that running value. Maxes 8,
                // 18 and 24 give 00:00:00–08:00:00, 08:00:00–18:00:00 and 18:00:00–23:59:59. A
                // time of exactly 08:00:00 lands in the first band because CASE stops at the first
                // match.
                AtomicInteger prevMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", prevMax.get());
                    // getMax must be an integer string; anything else throws NumberFormatException
                    // from parseInt.
                    String max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    // A SQL TIME value cannot hold 24:00:00, so the end of the day is written as
                    // the last second instead.
                    if (max.equals("24:00:00")) {
                        max = "23:59:59";
                    }
                    query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN '")
                            .append(min)
                            .append("' AND '")
                            .append(max)
                            .append("'")
                            .append(" THEN '")
                            .append(breakdown.getIndex())
                            .append("' ");
                    // Updated only after the WHEN is appended, so the next band begins where this
                    // one ended.
                    prevMax.set(Integer.parseInt(breakdown.getMax()));
                });
                query.append(" ELSE 'Other' END ");
            }

            default -> {
                // Other types add no conditions.
            }
        }

        return query.toString();
    }

    /**
     * Prepares the metadata for the country report. It first validates the detail, then applies
     * widths, formats and alignment, marks the chart column, then sets the duration suffix, filter
     * kinds and the country action. After that it translates attribute keys through the bundle,
     * and finally appends up to five custom columns. The order matters: the translation loop
     * expects text and tooltip to still hold bundle keys.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) throws UnprocessableEntityException {
        List<String> groupAllowedList = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "userType", "companies", "departments", "personnel", "sites", "days", "months", "quarters", "hours", "callType", "callDir");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Explicit start and end dates win. Otherwise the first date range is used, so a request
        // must carry one or the other or get(0) fails.
        String dateStart = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String dateEnd = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        // Parsing requires the full "yyyy-MM-dd HH:mm:ss" form; the time part is checked and then
        // dropped by LocalDate.
        LocalDate start = LocalDate.parse(dateStart, formatter);
        LocalDate end = LocalDate.parse(dateEnd, formatter);
        // Month span of the period. For start month 11 and end month 2 of the next year, it gives
        // 2 + 12 - 11 = 3. Within a single month it gives 0.
        int datesYear = start.getYear() == end.getYear() ? end.getMonthValue() - start.getMonthValue() : end.getMonthValue() + 12 - start.getMonthValue();
        // && binds tighter than ||, so detail is cleared in two cases: when it is not in the
        // allowed list, or when it is "months" and the span is at most zero months. Example:
        // months over a single month gives a span of 0 and is cleared.
        if (StringUtils.hasLength(request.getDetail()) &&
                groupAllowedList.stream().noneMatch(gr -> request.getDetail().equals(gr)) ||
                (StringUtils.hasLength(request.getDetail()) &&
                        request.getDetail().equals("months") && datesYear <= 0)) {
            request.setDetail(null);
        }

        // Prepare attributes
        setReportColumnWidth(reportMetaDataEntity, COUNTRY_CALL_COLUMN_WIDTHS);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, COUNTRY_CALL_REPORT_COLUMN_ALIGN);

        // If no "chart" attribute exists, a detached new Attribute takes the visibility change, so
        // nothing in the metadata changes.
        Attribute chart = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().equals("chart"))
                .findFirst().orElseGet(Attribute::new);
        chart.setVisible(4);
        // Runs before the translation loop, which then uses the already composed duration text as
        // a bundle key; a miss there is caught and logged, and the value stays as it is.
        formatDuration(request, bundle, reportMetaDataEntity);
        setColumnFilterTriggers(reportMetaDataEntity);

        // strip() lets a country value with surrounding spaces still match and receive the
        // redirecting filter action.
        Attribute nameAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("country"))
                .findAny().orElseGet(Attribute::new);
        nameAttr.setAction(ActionAttr.builder()
                .type("filter")
                .scopeRedirect(true)
                .redirectUrl("/report/call/list/all")
                .build());

        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // Tooltip is looked up first, so a missing tooltip key also leaves the text
                // untranslated. The catch logs the untranslated key or keys and moves on to the
                // next attribute.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // Custom columns 6-10
        CustomColumnBuilder customColumnBuilder = new CustomColumnBuilder(request, SummaryCountryCallService.class);
        customColumnBuilder.transmuteCustomColumnFilters();
        // Only the first five definitions become columns, named optional1 to optional5 to match
        // the SQL column map; with seven definitions the last two are ignored. A custom column
        // copies the callCount column's visibility when it is built on callCount, and uses 4
        // otherwise.
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> customAttr = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains("callCount") ? reportMetaDataEntity.getAttributes().stream().filter(item -> item.getValue().strip().equals("callCount")).findAny().orElseGet(Attribute::new).getVisible() : 4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                customAttr.add(attribute);
            }
            // Custom columns go in right after the first five attributes; addAll at index 5 throws
            // IndexOutOfBoundsException if the list holds fewer than five.
            reportMetaDataEntity.getAttributes().addAll(5, customAttr);
        }
    }
}
