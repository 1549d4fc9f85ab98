/*
 * Builds the column metadata and SQL fragments for a per-city call summary report.
 * setAppLevelAdjustments is the entry point for metadata: it first clears an unusable row-detail
 * key on the request, then fills widths, formats, alignment, filter triggers, duration headers, a
 * redirect action and translated texts, and finally inserts up to five custom columns. The static
 * methods turn the same request into SQL text: a WHERE clause from value filters and unit bounds,
 * plus the extra column, GROUP BY and JOIN pieces for the chosen row detail and call direction.
 * Numeric input is parsed with BigDecimal and text has its quotes doubled before it is put into
 * SQL.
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
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCityCallService;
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

/**
 * Spring bean whose instance methods change a ReportMetaDataEntity's attributes in place; its
 * static helpers are pure string builders with no shared state.
 */
@Component
public class CityCallReportsUtility implements LoggerSupport {

    /**
     * The SQL keywords are padded with spaces on both sides so fragments can be concatenated
     * directly without adding separators.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    /**
     * Column keys compared against Attribute.getValue() and used as keys in every map below.
     */
    public static final String CITY_NAME = "city";
    public static final String CITY_CALLCOUNT = "callCount";
    public static final String CITY_LEGCOUNT = "legCount";
    public static final String CITY_DURATION = "duration";
    public static final String CITY_COST = "cost";
    public static final String CITY_CHARTS = "chart";

    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String LOCATION_COLUMN_VALUE = "location";

    /**
     * The same four detail keys that prepareBreakdownQueryStringForRowDetailColumn turns into CASE
     * buckets built from the request's breakdown list.
     */
    public static final List<String> SUB_DETAILS_BY_NUMBER_RANGES = List.of(
            "duration",
            "ringDuration",
            "totalDuration",
            "hours");

    /**
     * Applied to every request: the city column is shown as text.
     */
    public static final Map<String, String> CITY_CALL_REPORT_COLUMN_FORMAT = Map.ofEntries(
            entry(CITY_NAME, FORMAT_STRING_VALUE)
    );


    /**
     * Applied only when the request's duration type is 3, so the duration column is then treated
     * as a string.
     */
    public static final Map<String, String> CITY_CALL_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            entry(CITY_DURATION, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> CITY_CALL_REPORT_COLUMN_ALIGN = Map.ofEntries(
            entry(CITY_NAME, ALIGN_LEFT_VALUE)
    );

    /**
     * City gets the location filter; the numeric columns all get the value-filter widget.
     */
    public static final Map<String, String> CITY_CALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(CITY_NAME, LOCATION_COLUMN_VALUE),
            entry(CITY_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(CITY_LEGCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(CITY_DURATION, VALUE_FILTER_COLUMN_VALUE),
            entry(CITY_COST, VALUE_FILTER_COLUMN_VALUE));
    /**
     * Default pixel widths, used only for attributes that have no width yet.
     */
    public static final Map<String, Integer> CITY_CALL_COLUMN_WIDTHS = Map.ofEntries(
            entry(CITY_NAME, 180),
            entry(CITY_CHARTS, 25),
            entry(CITY_CALLCOUNT, 140),
            entry(CITY_DURATION, 120),
            entry(CITY_LEGCOUNT, 140),
            entry(CITY_COST, 140)
    );

    /**
     * The three export style maps differ only in how duration is written: integer, float, or
     * seconds converted to HH:MM:SS.
     */
    public static final Map<String, ExportCellFormatEnums> CITY_CALL_ALL_LIST_EXPORT_STYLE_MAP = Map.of(
            CITY_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            CITY_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            CITY_DURATION, ExportCellFormatEnums.INTEGER,
            CITY_COST, ExportCellFormatEnums.FLOAT
    );

    public static final Map<String, ExportCellFormatEnums> CITY_CALL2_ALL_LIST_EXPORT_STYLE_MAP = Map.of(
            CITY_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            CITY_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            CITY_DURATION, ExportCellFormatEnums.FLOAT,
            CITY_COST, ExportCellFormatEnums.FLOAT
    );

    public static final Map<String, ExportCellFormatEnums> CITY_CALL3_ALL_LIST_EXPORT_STYLE_MAP = Map.of(
            CITY_CALLCOUNT, ExportCellFormatEnums.INTEGER,
            CITY_LEGCOUNT, ExportCellFormatEnums.INTEGER,
            CITY_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS,
            CITY_COST, ExportCellFormatEnums.FLOAT
    );

    /**
     * Allow-list for value filters: maps a filter column key to the SQL column it compares. The
     * optional1..optional5 keys match the values given to custom columns in
     * setAppLevelAdjustments.
     */
    public static final Map<String, String> CITY_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.of(
            CITY_CALLCOUNT, " CALLCOUNT ",
            CITY_LEGCOUNT, " LEGCOUNT ",
            CITY_DURATION, " DURATION ",
            CITY_COST, " COST ",
            "optional1", "optional1",
            "optional2", "optional2",
            "optional3", "optional3",
            "optional4", "optional4",
            "optional5", "optional5"
    );

    /**
     * Each column is cast to DECIMAL(19,2) so formula arithmetic on it is decimal rather than
     * integer.
     */
    public static final Map<String, String> CITY_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(CITY_CALLCOUNT, " CAST(CALLCOUNT AS DECIMAL(19,2)) "),
            entry(CITY_LEGCOUNT, " CAST(LEGCOUNT AS DECIMAL(19,2)) "),
            entry(CITY_DURATION, " CAST(DURATION AS DECIMAL(19,2)) "),
            entry(CITY_COST, " CAST(COST AS DECIMAL(19,2)) ")
    );
    /**
     * SUM(...) OVER() with an empty window repeats the total of all result rows on every row, so
     * formulas can use grand totals next to row values.
     */
    public static final Map<String, String> CITY_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(CITY_CALLCOUNT, " SUM(CALLCOUNT) OVER() "),
            entry(CITY_LEGCOUNT, " SUM(LEGCOUNT) OVER() "),
            entry(CITY_DURATION, " SUM(DURATION) OVER() "),
            entry(CITY_COST, " SUM(COST) OVER() ")
    );

    /**
     * Same as the formula map above but for the row-detail columns carrying the DETAIL suffix.
     */
    public static final Map<String, String> CITY_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(CITY_CALLCOUNT, " CAST(CALLCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry(CITY_LEGCOUNT, " CAST(LEGCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry(CITY_DURATION, " CAST(DURATIONDETAIL AS DECIMAL(19,2)) "),
            entry(CITY_COST, " CAST(COSTDETAIL AS DECIMAL(19,2)) ")
    );
    public static final Map<String, String> CITY_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(CITY_CALLCOUNT, " SUM(CALLCOUNTDETAIL) OVER() "),
            entry(CITY_LEGCOUNT, " SUM(LEGCOUNTDETAIL) OVER() "),
            entry(CITY_DURATION, " SUM(DURATIONDETAIL) OVER() "),
            entry(CITY_COST, " SUM(COSTDETAIL) OVER() ")
    );

    public static final Map<String, String> CITY_DATA_TYPE_MAP = Map.ofEntries(
            entry(CITY_DURATION, "duration"),
            entry(CITY_COST, "double")
    );

    /**
     * Fills only null widths, so a width already stored in the metadata always wins over
     * customWidth.
     */
    public void setReportColumnWidth(final ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Attributes whose value is not a key of the filter map keep their current filter.
     */
    public void setColumnFilterTriggers(final ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (CITY_CALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CITY_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * The base format map is applied first; the duration override runs only for duration type 3,
     * matching formatDuration's early return for that type, which leaves the header without a unit
     * suffix.
     */
    public void setReportColumnFormat(final ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CITY_CALL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(CITY_CALL_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3))
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> CITY_CALL_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
                    .forEach(attribute -> attribute.setFormat(CITY_CALL_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
    }

    /**
     * Only attributes whose value is a key of customAlign are changed; others keep their
     * alignment.
     */
    public void setReportColumnAlign(final ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlign) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }

    /**
     * Picks a unit key from the duration type (1 or anything else gives seconds, 2 gives minutes,
     * 3 returns without change) and appends it to the duration header and tooltip, as in
     * "<header>(<unit>.)".
     */
    public void formatDuration(final CallListReportNuxtRequest request, final ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {

        String durationTypeKey;

        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 1:
                    durationTypeKey = "Short_second";
                    break;
                case 2:
                    durationTypeKey = "Short_minute";
                    break;
                case 3:
                    return;
                default:
                    durationTypeKey = "Short_second";
                    break;
            }
        } else {
            durationTypeKey = "Short_second";
        }
        // If no attribute has the duration value, the texts are written to a new Attribute that is
        // not in the metadata, so nothing visible changes.
        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals(CITY_DURATION))
                .findFirst().orElse(new Attribute());
        // A missing key is only logged; the text set before the failing lookup stays, and the log
        // shows the attribute's current text and tooltip.
        try {
            durationAttr.setText(bundle.getString("call_list_city_header_duration") + "(" + bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(bundle.getString("call_list_city_tooltip_duration") + "(" + bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }


    /**
     * Produces either an empty builder or one starting with WHERE, so callers can append it
     * directly after a FROM or subquery.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        /* Formatting the where filter clause for the value filters */
        StringBuilder whereClause = new StringBuilder();

        // ReportUtility decides which of the request's filters count as valid, checked against the
        // allowed column map; every filter it returns is joined with AND.
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, CITY_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);

        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                // A filter on an unknown column yields "1=1", which keeps the AND chain valid
                // while matching every row.
                whereClause.append(CityCallReportsUtility.getValueFilterCondition(request, valueFilter));
            }
        }

        String unitMin = request.getUnitMin();
        String unitMax = request.getUnitMax();
        // Unit bounds are applied only when a row detail is selected; without one they are ignored
        // even if set.
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            // Uses AND if value filters already opened the clause, otherwise opens it with WHERE.
            whereClause.append(!whereClause.isEmpty() ? AND : WHERE);

            // In not-pattern mode rows outside the range are kept: below min OR above max. With
            // min 2 and max 5 this gives ( DISTINCTCOUNT < 2 OR DISTINCTCOUNT > 5 ).
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" ( ");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", toSqlNumber(unitMin)));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(OR);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", toSqlNumber(unitMax)));
                }
                whereClause.append(" ) ");
            } else {
                // With only a min, the condition becomes a lower bound.
                // With both bounds, min 2 and max 5 give DISTINCTCOUNT >= 2 AND DISTINCTCOUNT <=
                // 5.
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", toSqlNumber(unitMin)));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", toSqlNumber(unitMax)));
                }
            }
        }
        return whereClause;
    }

    /**
     * Builds one comparison for a filter. For column cost with min 10 and max 20 the normal result
     * is " COST  BETWEEN  10  AND  20"; in not-pattern mode it becomes NOT BETWEEN, or "!= 10"
     * when max is null or empty.
     */
    public static String getValueFilterCondition(final CallListReportNuxtRequest request, final ValueFilters valueFilter) {
        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        // The lookup happens before the switch, so for columns outside the map sqlColumnName is
        // null but is never used, because those cases return "1=1".
        String sqlColumnName = CITY_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, toSqlNumber(min), AND, toSqlNumber(max));
            } else if (max == null || max.isEmpty()) {
                return String.format("%s %s %s", sqlColumnName, " != ", toSqlNumber(min));
            } else {
                return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, toSqlNumber(min), AND, toSqlNumber(max));
            }
        };
        // The four built-in numeric columns always get a condition; optionalN columns get one only
        // when the request declares custom columns.
        switch (column) {
            case CITY_CALLCOUNT:
            case CITY_COST:
            case CITY_LEGCOUNT:
            case CITY_DURATION:
                return buildCondition.apply(valueFilter.isNotPattern());
            default:
                return request.isHasCustomColumnDefinitions() && column.startsWith("optional") ? buildCondition.apply(valueFilter.isNotPattern()) : "1=1";
        }
    }

    /**
     * Every non-empty result starts with a comma, so it is appended after an existing GROUP BY
     * list; a null or unknown detail adds nothing.
     */
    public static String getRowDetailGroupByClause(final String detail) {
        if (detail == null) {
            return "";
        }
        switch (detail) {
            case "noteHeader":
                return ", nn.NOTEID, HEADER ";
            case "title":
                return ", TITLE ";
            case "userType":
                return ", TYPENAME ";
            case "duration":
                return ", DURATION ";
            case "companies":
                return " ,COMPANYNAME ";
            case "sites":
                return " ,SITENAME ";
            case "departments":
                return " ,DEPARTMENTNAME ";
            case "personnel":
                return " ,FIRSTNAME ";
            case "ringDuration":
            case "totalDuration":
                return ", DURATION, STARTDATETIME, ENDDATETIME ";
            case "days":
            case "hours":
                return " ,STARTDATETIME ";
            case "months":
                // Months and quarters group by the calendar part together with Year, so the same
                // month in different years stays separate.
                return ",datepart(MM, D.[Date]),Year ";
            case "quarters":
                return ",datepart(QQ, D.[Date]),Year ";
            case "callType":
                return " ,CALLTYPE  ";
            case "callDir":
                return " ,CALLDIRTYPE  ";
            default:
                return "";
        }
    }

    /**
     * Returns the SQL expression that labels each row for the chosen detail; direction matters
     * only for callType and callDir. A null detail falls back to the title expression, an unknown
     * one to the note header expression.
     */
    public static String getRowDetailColumnName(final CallListReportNuxtRequest request,
                                                final String direction) {
        if (request.getDetail() == null) {
            // Null or empty titles are shown as '-' so they form one group instead of NULL.
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }
        switch (request.getDetail()) {
            case "title":
                return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
            case "userType":
                return "CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END ";
            case "duration":
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "duration");
            case "ringDuration":
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "ringDuration");
            case "totalDuration":
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "totalDuration");
            case "companies":
                return " COMPANYNAME ";
            case "sites":
                return " SITENAME ";
            case "departments":
                return " DEPARTMENTNAME ";
            case "personnel":
                return " FIRSTNAME ";
            case "days":
                return " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            case "months":
                return " DATEPART(MONTH, d.Date) ";
            case "quarters":
                return " DATEPART(QUARTER, d.Date) ";
            case "hours":
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "hours");
            case "callType":
                return getCallTypeBreakdown(direction);
            case "callDir":
                return getCallDirectionBreakdown(request, direction);
            default:
                return " CASE WHEN nn.NOTEID IS NULL OR nn.NOTEID = 0 THEN 'without_call_note' ELSE nh.HEADER END ";
        }
    }

    /**
     * direction chooses the source alias: oc for OUTGOING, ic for INCOMING. The two internal
     * directions instead label a row by whether the starting and ending company IDs match. Any
     * other direction gives an empty string.
     */
    public static String getCallTypeBreakdown(final String direction) {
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
     * Returns a SQL literal or expression naming the call direction, chosen by direction and the
     * request's callDirectionDetail. Every combination not matched below, including internal
     * directions when showInternalCalls is false, falls through to an empty string.
     */
    public static String getCallDirectionBreakdown(final CallListReportNuxtRequest request, final String direction) {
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
     * Adds only the joins that the detail's label or group columns need; the alias (oc or ic)
     * follows the direction, and internal or unknown directions, like details not listed, get no
     * join.
     */
    public static String getRowDetailTableJoin(final String detail, final String direction) {

        if (detail == null) {
            return "";
        }
        switch (direction) {
            case "OUTGOING":
                switch (detail) {
                    case "noteHeader":
                        // nn.TITLE is cast to BIGINT to match the header table's ID, so a
                        // non-numeric TITLE would fail the conversion in SQL.
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    case "title":
                        // title and personnel use the same Users join, aliased u to match the
                        // column expressions in getRowDetailColumnName.
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    case "userType":
                        return " LEFT JOIN Users U on U.USERID = oc.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    case "companies":
                        return " LEFT JOIN Company c ON c.COMPANYID = oc.COMPANYID ";
                    case "departments":
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ";
                    case "personnel":
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    case "sites":
                        return " LEFT JOIN Sites s ON s.SITEID = oc.STARTERSITEID ";
                    default:
                        return "";
                }
            case "INCOMING":
                switch (detail) {
                    case "noteHeader":
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    case "title":
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    case "userType":
                        return " LEFT JOIN Users U on U.USERID = ic.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    case "companies":
                        return " LEFT JOIN Company c ON c.COMPANYID = ic.COMPANYID ";
                    case "departments":
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ";
                    case "personnel":
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    case "sites":
                        return " LEFT JOIN Sites s ON s.SITEID = ic.STARTERSITEID ";
                    default:
                        return "";
                }
            default:
                return "";
        }
    }

    /**
     * Builds one CASE with a WHEN per breakdown in list order; SQL takes the first matching WHEN,
     * so overlapping ranges go to the earlier breakdown and unmatched rows get the ELSE label. An
     * unknown detail returns only " CASE ".
     */
    private static String prepareBreakdownQueryStringForRowDetailColumn(final List<Breakdown> breakdownList, final String detail) {
        StringBuilder query = new StringBuilder(" CASE ");
        switch (detail) {
            case "duration":
                // Min and max pass through toSqlNumber, so a non-numeric bound throws
                // NumberFormatException here rather than reaching SQL; the index label is
                // quote-escaped because it sits inside a string literal.
                breakdownList.forEach(breakdown ->
                        query.append(" WHEN DURATION BETWEEN ")
                                .append(toSqlNumber(breakdown.getMin()))
                                .append(AND)
                                .append(toSqlNumber(breakdown.getMax()))
                                .append(" THEN '")
                                .append(toSqlText(breakdown.getIndex()))
                                .append("' "));

                query.append(" ELSE 'DIGER' END ");
                break;
            case "ringDuration":
                // Ring time is the whole elapsed seconds from start to end minus the talk
                // DURATION.
                breakdownList.forEach(breakdown ->
                        query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                                .append(toSqlNumber(breakdown.getMin()))
                                .append(AND)
                                .append(toSqlNumber(breakdown.getMax()))
                                .append(" THEN '")
                                .append(toSqlText(breakdown.getIndex()))
                                .append("' "));

                query.append(" ELSE 'DIGER' END ");
                break;
            case "totalDuration":
                // Total duration uses the full elapsed seconds, ignoring the stored DURATION
                // column.
                breakdownList.forEach(breakdown ->
                        query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                                .append(toSqlNumber(breakdown.getMin()))
                                .append(AND)
                                .append(toSqlNumber(breakdown.getMax()))
                                .append(" THEN '")
                                .append(toSqlText(breakdown.getIndex()))
                                .append("' "));

                query.append(" ELSE 'DIGER' END ");
                break;
            case "hours":
                // Hour buckets are contiguous: each starts where the previous max ended, beginning
                // at 0. Maxes 8, 17, 24 give 00:00:00–08:00:00, 08:00:00–17:00:00 and
                // 17:00:00–23:59:59; an exact 08:00:00 falls in the first bucket because BETWEEN
                // is inclusive and the first WHEN wins.
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    // Only max is read from the breakdown; a non-integer max throws
                    // NumberFormatException from parseInt.
                    String max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    // A time of day cannot be 24:00:00, so the last bucket ends one second before
                    // midnight.
                    if (max.equals("24:00:00")) {
                        max = "23:59:59";
                    }

                    query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN '")
                            .append(min)
                            .append("' AND '")
                            .append(max)
                            .append("'")
                            .append(" THEN '")
                            .append(toSqlText(breakdown.getIndex()))
                            .append("' ");

                    // Stored after the WHEN is appended, so the next breakdown starts at this
                    // one's max.
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                query.append(" ELSE 'Other' END ");
                break;
            default:
                break;
        }
        return query.toString();
    }

    /**
     * Parsing through BigDecimal lets only numeric text into SQL and throws NumberFormatException
     * otherwise; toPlainString avoids exponent form, so "1E+3" becomes "1000" and " 42 " becomes
     * "42".
     */
    private static String toSqlNumber(final Object value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * Doubles single quotes for use inside a SQL string literal: a'b becomes a''b.
     */
    private static String toSqlText(final Object value) {
        if (value == null) {
            return null;
        }
        return value.toString().replace("'", "''");
    }

    /**
     * The detail is validated first because later steps and the SQL helpers read it; then the
     * metadata is adjusted in order, texts are translated, and custom columns are appended last.
     */
    public void setAppLevelAdjustments(final ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) throws UnprocessableEntityException {
        final List<String> subDetails = List.of(
                "title",
                "noteHeader",
                "duration",
                "ringDuration",
                "totalDuration",
                "userType",
                "companies",
                "departments",
                "personnel",
                "sites",
                "days",
                "months",
                "quarters",
                "hours",
                "callType",
                "callDir"
        );

        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // When no explicit start or end is given, the first date range is used, so the request
        // must then have at least one range.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        // The pattern includes a time, but LocalDate keeps only the date part.
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Counts month steps from the month numbers alone, adding 12 when the years differ: months
        // 11 to 2 across a year change give 2 + 12 - 11 = 3, months 1 to 3 in one year give 2.
        int monthDiff = started.getYear() == ended.getYear() ? (ended.getMonthValue() - started.getMonthValue()) : (+ended.getMonthValue() + 12 - started.getMonthValue());


        // The detail is reset to null when it is not a known key, or when it is "months" and the
        // range does not reach a later month, as in a start and end in the same month (monthDiff
        // 0).
        if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)) {
            request.setDetail(null);
        }


        setReportColumnWidth(reportMetaDataEntity, CITY_CALL_COLUMN_WIDTHS);

        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, CITY_CALL_REPORT_COLUMN_ALIGN);
        // Visibility 4 is set on the chart column; if none exists the change goes to a new,
        // unattached Attribute and has no effect.
        Attribute chart = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(CITY_CHARTS)).findFirst().orElseGet(Attribute::new);
        chart.setVisible(4);
        formatDuration(request, bundle, reportMetaDataEntity);
        setColumnFilterTriggers(reportMetaDataEntity);


        // The city cell gets a filter action that redirects to the full call list unless call
        // direction 3 is among the requested directions.
        if (Objects.isNull(request.getCallDirections())
                || !request.getCallDirections().contains(3)) {
            Attribute cityAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().strip().equals(CITY_NAME))
                    .findAny().orElseGet(Attribute::new);
            cityAttr.setAction(ActionAttr.builder()
                    .type("filter")
                    .scopeRedirect(true)
                    .redirectUrl("/report/call/list/all")
                    .build());
        }
        // Text and tooltip hold resource keys until here; the tooltip is looked up first, so if
        // its key is missing the text is left untranslated, and if only the text key is missing
        // the tooltip is already replaced.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));

            }
        });
        CustomColumnBuilder customColumnBuilder = new CustomColumnBuilder(request, SummaryCityCallService.class);
        customColumnBuilder.transmuteCustomColumnFilters();

        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most the first five definitions become columns, matching optional1 to optional5
            // in the value filter map.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                // A custom column built on callCount inherits that column's visibility; any other
                // custom column gets visibility 4.
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains(CITY_CALLCOUNT) ? reportMetaDataEntity
                        .getAttributes()
                        .stream()
                        .filter(attr -> attr.getValue().strip().equals(CITY_CALLCOUNT))
                        .findAny()
                        .orElseGet(Attribute::new).getVisible() : 4
                );
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                // Values optional1..optional5 are what getValueFilterCondition recognizes by the
                // "optional" prefix when building filter SQL.
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            // The custom columns are inserted at position 5, directly after the first five
            // existing attributes; addAll throws IndexOutOfBoundsException if fewer than five
            // attributes exist.
            reportMetaDataEntity.getAttributes().addAll(5, attributes);
        }
    }

    /**
     * Replaces the tokens [1]..[5] in a value filter bound with the entry's call count, leg count,
     * unanswered count, duration and cost sums.
     */
    public static String replaceTokens(String value, Map.Entry<Object, List<CityCustomCost>> entry) {
        // replaceAll treats the first argument as a regex, hence the escaped bracket. Only the
        // entry list's first element is read, so an empty list throws. With call count 10 and leg
        // count 20, "[1]/[2]" becomes "10/20".
        value = value.replaceAll("\\[1]", String.valueOf(entry.getValue().get(0).getSumCallCount()));
        value = value.replaceAll("\\[2]", String.valueOf(entry.getValue().get(0).getSumCallLegCount()));
        value = value.replaceAll("\\[3]", String.valueOf(entry.getValue().get(0).getSumUnansweredCallsCount()));
        value = value.replaceAll("\\[4]", String.valueOf(entry.getValue().get(0).getSumDuration()));
        value = value.replaceAll("\\[5]", String.valueOf(entry.getValue().get(0).getSumCost()));
        return value;
    }
}
