/*
 * Prepares column metadata and SQL fragments for trunk and trunk-group call reports. Static maps
 * tie each column key to a grid format, alignment, width, filter trigger, export cell format and,
 * for value filters, the SQL column it is compared against. The instance setters walk a
 * ReportMetaDataEntity's attributes and copy entries from those maps onto the columns whose
 * Attribute.getValue() matches a key. The static builders turn a CallListReportNuxtRequest into
 * WHERE text for value filters and unit counts, a DETAIL select expression and the join it needs,
 * sending user numbers through numericLiteral and labels through quoteLiteral. The request's
 * duration type is read consistently by setReportColumnFormat, getTrunkExportStyleMap and
 * formatDuration, with type 3 handled apart from the rest in all three.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The type Trunk group reports utility.
 */
@Component
public class TrunkGroupReportsUtility implements LoggerSupport {

    /**
     * Both services are assigned once, by the constructor, and are not reassigned anywhere in this
     * class.
     */
    private IReportOptionsService reportOptionsService;
    private IReportMetaDataService reportMetaDataService;

    /**
     * SQL keywords are padded with spaces on both sides so they can be appended or formatted
     * between operands without adding spacing; the doubled spaces this produces do not matter to
     * SQL.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    // Detail Attributes
    public static final String TRUNK_GROUP_NAME = "trunkGroup";
    /**
     * Column keys are compared with Attribute.getValue() by every setter below, so changing one of
     * these strings changes which metadata column it matches.
     */
    public static final String TRUNK_NAME = "trunk";
    public static final String LOCATION = "location";
    public static final String AREA_CODE = "areaCode";
    public static final String TARIFF_GROUP = "tariffGroup";
    public static final String PBX = "pbx";

    // Value Filter Keys
    public static final String LEG_COUNT = "legCount";
    /**
     * Each of the twenty value-filter keys appears in TRUNK_REPORTS_VALUE_FILTER_LIST, the
     * filter-trigger map, the SQL column map, the export style map and the case list in
     * getValueFilterCondition; a new key has to be added to all of them to be filterable,
     * queryable and exported.
     */
    public static final String CALL_COUNT = "callCount";
    public static final String ANSWERED_COUNT = "answeredCount";
    public static final String ANSWERED_RATIO = "answeredRatios";
    public static final String AVG_ANSWERED_DURATION = "avgAnsweredDurations";
    public static final String UNANSWERED_COUNT = "unansweredCount";
    public static final String UNANSWERED_RATIO = "unansweredRatios";
    public static final String AVG_UNANSWERED_DURATION = "avgUnansweredDurations";
    public static final String USER_MISSED_COUNT = "userMissedCount";
    public static final String USER_MISSED_RATIO = "userMissedRatios";
    public static final String SHORT_DURATION_COUNT = "shortDurationCount";
    public static final String SHORT_DURATION_RATIO = "shortDurationRatios";
    public static final String BUSY_COUNT = "busyCount";
    public static final String BUSY_RATIO = "busyRatios";
    public static final String FAULT_COUNT = "faultCount";
    public static final String FAULT_RATIO = "faultRatios";
    public static final String DURATION = "durations";
    public static final String AVG_DURATION = "avgDurations";
    public static final String COST = "costValue";
    public static final String AVG_COST = "averageCost";

    // Other constants
    public static final String ACTION_SHOW_DETAIL = "action";
    /**
     * These are the request.getDetail() values recognised by the row-detail builders;
     * "ringDuration" and "totalDuration" are accepted there as literal strings as well.
     */
    public static final String COMPANY_ROW_DETAIL = "companies";
    public static final String SITE_ROW_DETAIL = "sites";
    public static final String DEPARTMENT_ROW_DETAIL = "departments";
    public static final String PERSONNEL_ROW_DETAIL = "personnel";
    public static final String DURATION_ROW_DETAIL = "duration";

    // Format definitions
    public static final String FORMAT_STRING_VALUE = "string";
    /**
     * These two values are what setReportColumnFormat and setReportColumnAlign copy onto matching
     * attributes.
     */
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * Filter trigger values written to an attribute's filter: the trunk group column gets its own
     * trigger, pbx another, and every numeric column shares the value-filter trigger.
     */
    public static final String TRUNK_GROUP_FILTER_COLUMN_VALUE = "trunk-gateway-groups";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String VALUE_FILTER_PBX = "source-pbx-call";

    /**
     * Holds the four descriptive columns other than trunkGroup and trunk; List.of makes it
     * immutable, so callers cannot add to it.
     */
    public static final List<String> TRUNK_COLUMNS = List.of(LOCATION, AREA_CODE, TARIFF_GROUP, PBX);

    /**
     * List.of makes this immutable and rejects null elements; it lists callCount before legCount,
     * which is not the declaration order.
     */
    public static final List<String> TRUNK_REPORTS_VALUE_FILTER_LIST = List.of(CALL_COUNT, LEG_COUNT, ANSWERED_COUNT,
            ANSWERED_RATIO, AVG_ANSWERED_DURATION, UNANSWERED_COUNT, UNANSWERED_RATIO, AVG_UNANSWERED_DURATION,
            SHORT_DURATION_COUNT, SHORT_DURATION_RATIO, USER_MISSED_COUNT, USER_MISSED_RATIO, BUSY_COUNT, BUSY_RATIO,
            FAULT_COUNT, FAULT_RATIO, DURATION, AVG_DURATION, COST, AVG_COST);

    // Key - Value pairs. Used to set filter triggers.
    public static final Map<String, String> TRUNK_GROUP_FILTER_COLUMN_VALUES =
            Map.ofEntries(Map.entry(TRUNK_GROUP_NAME, TRUNK_GROUP_FILTER_COLUMN_VALUE),
                    Map.entry(PBX, VALUE_FILTER_PBX),
                    Map.entry(CALL_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(LEG_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(ANSWERED_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(ANSWERED_RATIO, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(AVG_ANSWERED_DURATION, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(UNANSWERED_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(UNANSWERED_RATIO, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(USER_MISSED_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(USER_MISSED_RATIO, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(AVG_UNANSWERED_DURATION, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(SHORT_DURATION_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(SHORT_DURATION_RATIO, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(BUSY_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(BUSY_RATIO, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(FAULT_COUNT, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(FAULT_RATIO, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(DURATION, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(AVG_DURATION, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(COST, VALUE_FILTER_COLUMN_VALUE),
                    Map.entry(AVG_COST, VALUE_FILTER_COLUMN_VALUE));

    /**
     * Only the six descriptive columns receive the "string" format; numeric columns keep whatever
     * format the metadata already holds. Map.ofEntries throws IllegalArgumentException on a
     * duplicate key when the class loads, so each key may appear once.
     */
    public static final Map<String, String> TRUNK_REPORTS_COLUMN_FORMAT =
            Map.ofEntries(Map.entry(TRUNK_GROUP_NAME, FORMAT_STRING_VALUE),
                    Map.entry(TRUNK_NAME, FORMAT_STRING_VALUE),
                    Map.entry(LOCATION, FORMAT_STRING_VALUE),
                    Map.entry(AREA_CODE, FORMAT_STRING_VALUE),
                    Map.entry(TARIFF_GROUP, FORMAT_STRING_VALUE),
                    Map.entry(PBX, FORMAT_STRING_VALUE));

    /**
     * The same six descriptive columns are left-aligned; this map is meant to be passed as the
     * align argument of setReportColumnAlign.
     */
    public static final Map<String, String> TRUNK_REPORTS_COLUMN_ALIGN =
            Map.ofEntries(Map.entry(TRUNK_GROUP_NAME, ALIGN_LEFT_VALUE),
                    Map.entry(TRUNK_NAME, ALIGN_LEFT_VALUE),
                    Map.entry(LOCATION, ALIGN_LEFT_VALUE),
                    Map.entry(AREA_CODE, ALIGN_LEFT_VALUE),
                    Map.entry(TARIFF_GROUP, ALIGN_LEFT_VALUE),
                    Map.entry(PBX, ALIGN_LEFT_VALUE));

    /**
     * Applied by setReportColumnFormat only when the duration type is 3; these are the same four
     * duration keys whose export format and header text change with the duration type elsewhere.
     */
    public static final Map<String, String> TRUNK_DURATION_COLUMN_FORMAT =
            Map.ofEntries(Map.entry(DURATION, FORMAT_STRING_VALUE),
                    Map.entry(AVG_ANSWERED_DURATION, FORMAT_STRING_VALUE),
                    Map.entry(AVG_UNANSWERED_DURATION, FORMAT_STRING_VALUE),
                    Map.entry(AVG_DURATION, FORMAT_STRING_VALUE));

    // Value filter keys and database columns. Used for value filters.
    public static final Map<String, String> TRUNK_REPORTS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(Map.entry(CALL_COUNT, " CALLCOUNT "),
                    Map.entry(LEG_COUNT, " LEGCOUNT "),
                    Map.entry(ANSWERED_COUNT, " ANSWEREDCOUNT "),
                    Map.entry(ANSWERED_RATIO, " ANSWEREDRATIO "),
                    Map.entry(AVG_ANSWERED_DURATION, " AVGANSWEREDDURATION "),
                    Map.entry(UNANSWERED_COUNT, " UNANSWEREDCOUNT "),
                    Map.entry(UNANSWERED_RATIO, " UNANSWEREDRATIO "),
                    Map.entry(USER_MISSED_COUNT, " USERMISSEDCOUNT "),
                    Map.entry(USER_MISSED_RATIO, " USERMISSEDRATIO "),
                    Map.entry(AVG_UNANSWERED_DURATION, " AVGUNANSWEREDDURATION "),
                    Map.entry(SHORT_DURATION_COUNT, " SHORTDURATIONCOUNT "),
                    Map.entry(SHORT_DURATION_RATIO, " SHORTDURATIONRATIO "),
                    Map.entry(BUSY_COUNT, " BUSYCOUNT "),
                    Map.entry(BUSY_RATIO, " BUSYRATIO "),
                    Map.entry(FAULT_COUNT, " FAULTCOUNT "),
                    Map.entry(FAULT_RATIO, " FAULTRATIO "),
                    Map.entry(DURATION, " DURATION "),
                    Map.entry(AVG_DURATION, " AVGDURATION "),
                    Map.entry(COST, " COST "),
                    Map.entry(AVG_COST, " AVGCOST "));

    /**
     * Default widths for setReportColumnWidth. areaCode and pbx have no entry, so when this map is
     * passed those attributes keep whatever width metadata gave them; the action column gets 16,
     * the narrowest entry.
     */
    public static final Map<String, Integer> TRUNK_REPORT_COLUMN_WIDTHS =
            Map.ofEntries(Map.entry(TRUNK_GROUP_NAME, 240),
                    Map.entry(TRUNK_NAME, 300),
                    Map.entry(LOCATION, 240),
                    Map.entry(TARIFF_GROUP, 240),
                    Map.entry(LEG_COUNT, 140),
                    Map.entry(CALL_COUNT, 140),
                    Map.entry(ANSWERED_COUNT, 180),
                    Map.entry(ANSWERED_RATIO, 190),
                    Map.entry(UNANSWERED_COUNT, 160),
                    Map.entry(UNANSWERED_RATIO, 200),
                    Map.entry(AVG_ANSWERED_DURATION, 200),
                    Map.entry(USER_MISSED_COUNT, 200),
                    Map.entry(USER_MISSED_RATIO, 220),
                    Map.entry(AVG_UNANSWERED_DURATION, 250),
                    Map.entry(SHORT_DURATION_COUNT, 190),
                    Map.entry(SHORT_DURATION_RATIO, 200),
                    Map.entry(DURATION, 150),
                    Map.entry(AVG_DURATION, 180),
                    Map.entry(COST, 100),
                    Map.entry(AVG_COST, 130),
                    Map.entry(BUSY_COUNT, 130),
                    Map.entry(FAULT_COUNT, 130),
                    Map.entry(FAULT_RATIO, 100),
                    Map.entry(BUSY_RATIO, 100),
                    Map.entry(ACTION_SHOW_DETAIL, 16));

    /**
     * Fills a width only where the attribute has none, so a width already stored in metadata
     * always wins. For example, with TRUNK_REPORT_COLUMN_WIDTHS a trunk column with a null width
     * gets 300, while one already at 280 keeps 280; keys absent from customWidth are left
     * untouched.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {

        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth())
                        && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Method to set format to columns. Formats can be set in the format constants
     *
     * @param reportMetaDataEntity the report meta data entity
     * @param request              the request
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {

        // This first pass sets "string" on the descriptive columns whatever the duration type is.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> TRUNK_REPORTS_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(TRUNK_REPORTS_COLUMN_FORMAT.get(attribute.getValue())));

        // Objects.nonNull guards the Integer before equals. Type 3 is also the case where
        // getTrunkExportStyleMap uses DURATION_SEC_TO_HH_MM_SS and formatDuration returns early,
        // and here the four duration columns are marked "string" instead of keeping a numeric
        // format.
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> TRUNK_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
                    .forEach(attribute -> attribute.setFormat(TRUNK_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
        }
    }

    /**
     * Method to open filters for columns. Adds values to the filter attribute of the column
     * According to the values in the TRUNK_GROUP_FILTER_COLUMN_VALUES map
     *
     * @param reportMetaDataEntity the report meta data entity
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {

        // Columns whose key is not in the map keep their existing filter rather than being
        // cleared, so repeated calls leave the same result.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (TRUNK_GROUP_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(TRUNK_GROUP_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * Method to set the alignment for the columns.
     *
     * @param reportMetaDataEntity the report meta data entity
     * @param align                the align
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> align) {
        // The caller supplies the map; attributes whose key is absent keep their current
        // alignment.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> align.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(align.get(attribute.getValue())));
    }

    /**
     * Method to create column key-value pair for excel export
     *
     * @param request the request
     * @return trunk export style map
     */
    public static Map<String, ExportCellFormatEnums> getTrunkExportStyleMap(CallListReportNuxtRequest request) {

        // A new mutable HashMap is built on each call, so a caller may add or change entries
        // without affecting later calls.
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();

        // Counts map to INTEGER, ratios to PERCENTAGE and costs to FLOAT; the four duration
        // entries set here are overwritten by the duration-type branch below.
        mapExportCell.put(CALL_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(LEG_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(ANSWERED_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(ANSWERED_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(AVG_ANSWERED_DURATION, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(UNANSWERED_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(UNANSWERED_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(USER_MISSED_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(USER_MISSED_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(AVG_UNANSWERED_DURATION, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(AVG_DURATION, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(DURATION, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(SHORT_DURATION_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(SHORT_DURATION_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(BUSY_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(BUSY_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(FAULT_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(FAULT_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(COST, ExportCellFormatEnums.FLOAT);
        mapExportCell.put(AVG_COST, ExportCellFormatEnums.FLOAT);

        // The duration type picks the export format of the four duration columns: 2 gives FLOAT, 3
        // gives DURATION_SEC_TO_HH_MM_SS, and any other value or null gives INTEGER. Both INTEGER
        // branches repeat the defaults, so every path leaves all four keys set.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put(AVG_ANSWERED_DURATION, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(AVG_UNANSWERED_DURATION, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(DURATION, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(AVG_DURATION, ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put(AVG_ANSWERED_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(AVG_UNANSWERED_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(AVG_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put(AVG_ANSWERED_DURATION, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(AVG_UNANSWERED_DURATION, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(DURATION, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(AVG_DURATION, ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put(AVG_ANSWERED_DURATION, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(AVG_UNANSWERED_DURATION, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(DURATION, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(AVG_DURATION, ExportCellFormatEnums.INTEGER);
        }

        return mapExportCell;
    }

    /**
     * Method to create the where clause for value filters and unit min/max of trunk reports
     *
     * @param request the request
     * @return string builder
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        // Returns an empty builder when no value filter survives and neither unit bound is set, so
        // callers can append it as is. Example: filters callCount 10..20 and costValue 1..5 with
        // unitMin 2 give, spacing aside, "WHERE CALLCOUNT BETWEEN 10 AND 20 AND COST BETWEEN 1 AND
        // 5 AND DISTINCTCOUNT >= 2".
        StringBuilder whereClause = new StringBuilder();

        // The key-to-column map is handed to ReportUtility.getValidValueFilters so requested
        // filters are judged against the trunk columns; only the list it returns is turned into
        // SQL.
        List<ValueFilters> valueFilters = ReportUtility
                .getValidValueFilters(request, TRUNK_REPORTS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);

        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            // WHERE is written once before the first condition and AND goes between each later
            // one.
            for (int i = 0; i < valueFilters.size(); i++) {
                var valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter));
            }
        }

        // Unit bounds pass through numericLiteral, so null means no bound and non-numeric text
        // throws NumberFormatException rather than reaching the SQL. Either bound on its own is
        // enough to add a clause.
        String unitMin = numericLiteral(request.getUnitMin());
        String unitMax = numericLiteral(request.getUnitMax());
        if (unitMin != null || unitMax != null) {
            // Continues the value-filter conditions with AND, or opens the clause with WHERE when
            // none were written.
            whereClause.append(whereClause.length() > 0 ? AND : WHERE);
            // The inverted pattern keeps the counts that fall outside the unit range. For example,
            // with min 2 and max 5 it keeps (DISTINCTCOUNT < 2 OR > 5).
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                // The parentheses keep the OR inside the unit test so it does not split the
                // preceding AND chain of value filters.
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(OR);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                // The normal pattern keeps counts inside the inclusive range; with only min 2
                // given the clause is just DISTINCTCOUNT >= 2.
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    public static String getValueFilterCondition(ValueFilters valueFilter) {
        // The filter's column key selects the SQL column from
        // TRUNK_REPORTS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP; a key outside the twenty case
        // labels yields an empty string.
        String column = valueFilter.getColumn();
        String sqlColumnName = TRUNK_REPORTS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        switch (column) {
            case CALL_COUNT, LEG_COUNT, ANSWERED_COUNT, ANSWERED_RATIO, AVG_ANSWERED_DURATION,
                    UNANSWERED_COUNT, UNANSWERED_RATIO, USER_MISSED_COUNT, USER_MISSED_RATIO,
                    AVG_UNANSWERED_DURATION, SHORT_DURATION_COUNT, SHORT_DURATION_RATIO, BUSY_COUNT, BUSY_RATIO,
                    FAULT_COUNT, FAULT_RATIO, DURATION, AVG_DURATION, COST, AVG_COST -> {
                // Bounds are rendered by numericLiteral. BETWEEN includes both ends, so min 10 and
                // max 20 on callCount give "CALLCOUNT BETWEEN 10 AND 20", which keeps 10 and 20
                // themselves.
                String min = numericLiteral(valueFilter.getMin());
                if (!valueFilter.isNotPattern()) {
                    String max = numericLiteral(valueFilter.getMax());
                    return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                } else {
                    // An inverted filter with an empty max becomes a single-value exclusion, e.g.
                    // min 0 gives "CALLCOUNT != 0"; with a max it becomes NOT BETWEEN, which drops
                    // the whole inclusive range.
                    if (valueFilter.getMax().equals("")) {
                        return String.format("%s %s %s", sqlColumnName, " != ", min);
                    } else {
                        String max = numericLiteral(valueFilter.getMax());
                        return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                    }
                }
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * Method to append the duration unit to the headers and tooltips of the duration columns
     * Note : If durationType is 3 it does not change any value.
     *
     * @param request                  the request
     * @param bundle                   the bundle
     * @param trunkReportMetaDataModel the reportMetaDataEntity
     */
    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle,
                               ReportMetaDataEntity trunkReportMetaDataModel, boolean isDetail) {

        // The unit bundle key comes from the duration type: 2 uses "Short_minute", null or any
        // other value uses "Short_second", and 3 returns at once so headers and tooltips keep
        // their metadata text.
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

        // A missing column resolves to a new detached Attribute, so the setters below have no
        // effect on the metadata for it instead of failing.
        Attribute durationAttr =
                trunkReportMetaDataModel.getAttributes().stream().filter(attribute -> attribute.getValue().equals(DURATION))
                        .findFirst().orElse(new Attribute());

        Attribute avgDurationAttr =
                trunkReportMetaDataModel.getAttributes().stream().filter(attribute -> attribute.getValue().equals(AVG_DURATION))
                        .findFirst().orElse(new Attribute());

        Attribute avgResponseTimeAttr =
                trunkReportMetaDataModel.getAttributes().stream().filter(attribute -> attribute.getValue().equals(AVG_ANSWERED_DURATION))
                        .findFirst().orElse(new Attribute());

        Attribute avgUnansweredTimeAttr =
                trunkReportMetaDataModel.getAttributes().stream().filter(attribute -> attribute.getValue().equals(AVG_UNANSWERED_DURATION))
                        .findFirst().orElse(new Attribute());

        // Each label is the bundle text followed by the unit in parentheses with a period, as
        // "<label>(<unit>.)". The setters run in order, so when a key is missing the attributes
        // handled before it keep their new text and the later ones keep their old text.
        try {
            durationAttr.setText(
                    bundle.getString("trunk_gateway_report_header_duration") + "(" + bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(
                    bundle.getString("trunk_gateway_report_tooltip_duration") + "(" + bundle.getString(durationTypeKey) + ".)");
            avgDurationAttr.setText(
                    bundle.getString("trunk_gateway_report_header_avgDuration") + "(" + bundle.getString(durationTypeKey) + ".)");
            avgDurationAttr.setTooltip(
                    bundle.getString("trunk_gateway_report_tooltip_avgDuration") + "(" + bundle.getString(durationTypeKey) + ".)");
            avgResponseTimeAttr.setText(
                    bundle.getString("trunk_gateway_report_header_avgResponseTime") + "(" + bundle.getString(durationTypeKey) + ".)");
            avgResponseTimeAttr.setTooltip(
                    bundle.getString("trunk_gateway_report_tooltip_avgResponseTime") + "(" + bundle.getString(durationTypeKey)
                            + ".)");
            avgUnansweredTimeAttr.setText(
                    bundle.getString("trunk_gateway_report_header_avgUnansweredTime") + "(" + bundle.getString(durationTypeKey)
                            + ".)");
            avgUnansweredTimeAttr.setTooltip(
                    bundle.getString("trunk_gateway_report_tooltip_avgUnansweredTime") + "(" + bundle.getString(durationTypeKey)
                            + ".)");

        } catch (MissingResourceException ignore) {
            // The log reads the duration attribute's current text and tooltip, which already hold
            // the new values if the missing key came after its two setters and the old ones
            // otherwise.
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(),
                    durationAttr.getTooltip()));
        }
    }

    /**
     * Set column visibilities for report.
     *
     * @param trunkReportMetaDataModel the trunkReportMetaDataModel
     * @param showDetail               the show detail
     */
    public void setColumnVisibilitiesForReport(ReportMetaDataEntity trunkReportMetaDataModel, Integer showDetail) {

        // showDetail is unboxed here, so it must not be null. Any value other than 1 sets
        // visibility 3 on the trunk column and 1 sets it on the trunk group column; the other
        // column is left as it was.
        if (showDetail != 1) {

            // Values are stripped before comparing so a padded key still matches; when the column
            // is absent a detached Attribute receives the change and the metadata is unaffected.
            Attribute trunk = trunkReportMetaDataModel.getAttributes().stream()
                    .filter(attr -> attr.getValue().strip().equals(TRUNK_NAME)).findAny()
                    .orElseGet(Attribute::new);
            trunk.setVisible(3);
        }
        else {
            Attribute trunkGroup = trunkReportMetaDataModel.getAttributes().stream()
                    .filter(attr -> attr.getValue().strip().equals(TRUNK_GROUP_NAME)).findAny()
                    .orElseGet(Attribute::new);
            trunkGroup.setVisible(3);
        }
    }

    /**
     * @param request request
     * @return rowDetailColumnName
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request) {
        // Returns a select-list fragment aliased DETAIL and ending in a comma, so the caller
        // places it before further columns. getDetail() must not be null, since switching on a
        // null String throws NullPointerException; unmatched details fall through to a blank ' '
        // DETAIL.
        switch (request.getDetail()) {
            case COMPANY_ROW_DETAIL -> {
                return " COMPANYNAME  AS DETAIL,";
            }
            case SITE_ROW_DETAIL -> {
                return " SITENAME  AS DETAIL,";
            }
            case DEPARTMENT_ROW_DETAIL -> {
                return " DEPARTMENTNAME  AS DETAIL,";
            }
            case PERSONNEL_ROW_DETAIL -> {
                return " FIRSTNAME  AS DETAIL,";
            }
            case DURATION_ROW_DETAIL -> {
                // Duration-based details build a CASE expression from the request's breakdown
                // bands instead of naming a table column.
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), DURATION_ROW_DETAIL);
            }
            case "ringDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "ringDuration");
            }
            case "totalDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "totalDuration");
            }
        }
        return " ' ' AS DETAIL, ";
    }

    public static String getRowDetailTableJoin(String detail, String direction) {

        // A null detail needs no join. direction must be "OUTGOING" or "INCOMING" to get a join
        // and must not be null, since switching on a null String throws NullPointerException.
        if (detail == null) {
            return "";
        }

        switch (direction) {
            // Outgoing joins go through the oc alias and incoming ones through ic, both as LEFT
            // JOIN so calls with no matching company, department or user stay in the result; sites
            // and duration bands need no extra table.
            case "OUTGOING" -> {
                switch (detail) {
                    case COMPANY_ROW_DETAIL -> {
                        return " LEFT JOIN Company c ON c.COMPANYID = oc.COMPANYID ";
                    }
                    case SITE_ROW_DETAIL -> {
                        return "";
                    }
                    case DEPARTMENT_ROW_DETAIL -> {
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ";
                    }
                    case PERSONNEL_ROW_DETAIL -> {
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    }
                    case DURATION_ROW_DETAIL, "ringDuration", "totalDuration" -> {
                        return "";
                    }
                }
            }
            case "INCOMING" -> {
                switch (detail) {
                    case COMPANY_ROW_DETAIL -> {
                        return " LEFT JOIN Company c ON c.COMPANYID = ic.COMPANYID ";
                    }
                    case SITE_ROW_DETAIL -> {
                        return "";
                    }
                    case DEPARTMENT_ROW_DETAIL -> {
                        return " LEFT JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ";
                    }
                    case PERSONNEL_ROW_DETAIL -> {
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    }
                    case DURATION_ROW_DETAIL, "ringDuration", "totalDuration" -> {
                        return "";
                    }
                }
            }
        }
        return "";
    }

    private static String prepareBreakdownQueryStringForRowDetailColumn(List<Breakdown> breakdownList, String detail) {

        // Each breakdown becomes one WHEN branch with inclusive numeric bounds and its index as a
        // quoted label. SQL takes the first WHEN that matches, so overlapping bands go to the one
        // listed first, and rows in no band get 'DIGER'. Example for duration with one band 0..30
        // and index 1: "CASE WHEN DURATION BETWEEN 0 AND 30 THEN '1' ELSE 'DIGER' END AS DETAIL,".
        StringBuilder query = new StringBuilder(" CASE ");
        switch (detail) {
            case DURATION_ROW_DETAIL -> {
                breakdownList.forEach(breakdown -> query
                        .append(" WHEN DURATION BETWEEN ")
                        .append(numericLiteral(breakdown.getMin()))
                        .append(" AND ")
                        .append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '")
                        .append(quoteLiteral(breakdown.getIndex()))
                        .append("' "));
                query.append(" ELSE 'DIGER' END AS DETAIL, ");
            }

            case "ringDuration" -> {
                // This band value is the elapsed seconds between STARTDATETIME and ENDDATETIME
                // minus DURATION; a call from 10:00:00 to 10:01:30 with DURATION 60 gives 90 - 60
                // = 30.
                breakdownList.forEach(breakdown -> query
                        .append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                        .append(numericLiteral(breakdown.getMin()))
                        .append(" AND ")
                        .append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '")
                        .append(quoteLiteral(breakdown.getIndex()))
                        .append("' "));
                query.append(" ELSE 'DIGER' END AS DETAIL, ");
            }

            case "totalDuration" -> {
                // This band value is the elapsed seconds alone, without subtracting DURATION, so
                // the same call from 10:00:00 to 10:01:30 gives 90.
                breakdownList.forEach(breakdown -> query
                        .append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                        .append(numericLiteral(breakdown.getMin()))
                        .append(" AND ")
                        .append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '")
                        .append(quoteLiteral(breakdown.getIndex()))
                        .append("' "));
                query.append(" ELSE 'DIGER' END AS DETAIL, ");
            }
        }
        return query.toString();
    }

    /**
     * Parsing through BigDecimal lets only numeric text through; spaces are trimmed and
     * toPlainString avoids exponent notation, so " 5.50 " gives 5.50 and "1E+3" gives 1000. Null
     * returns null, which unitMinMaxValueFilterWhereClause treats as a missing bound, and
     * unparseable text throws NumberFormatException.
     */
    private static String numericLiteral(Object value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * Doubles each single quote so the text stays inside a '...' SQL literal, e.g. it's becomes
     * it''s; String.valueOf turns a null value into the text null.
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the localized label for the detail column; null, "ringDuration", "totalDuration" and
     * any unknown detail give an empty string. bundle.getString throws MissingResourceException
     * for an absent key, and nothing here catches it.
     */
    public String getRowDetailName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        if (request.getDetail() == null)
            return "";

        switch (request.getDetail()) {
            case COMPANY_ROW_DETAIL -> {
                return bundle.getString("company_text_for_detail_filter");
            }
            case SITE_ROW_DETAIL -> {
                return bundle.getString("site_text_for_detail_filter");
            }
            case DEPARTMENT_ROW_DETAIL -> {
                return bundle.getString("department_text_for_detail_filter");
            }
            case PERSONNEL_ROW_DETAIL -> {
                return bundle.getString("user_text_for_detail_filter");
            }
            case DURATION_ROW_DETAIL -> {
                return bundle.getString("duration_call_reports_text_for_detail_filter");
            }
        }
        return "";
    }

    /**
     * Set.add returns false when the entity is already present, so the first call for a value
     * records it and returns false and each later call returns true; the caller's set is changed
     * as a side effect.
     */
    public boolean isVisited(String entity, Set<String> entities) {
        return !entities.add(entity);
    }

    /**
     * Instantiates a new Trunk group reports utility.
     *
     * @param reportOptionsService the report options service
     * @param reportMetaDataService the report meta data service
     */
    public TrunkGroupReportsUtility(final IReportOptionsService reportOptionsService, final IReportMetaDataService reportMetaDataService) {
        // As the only constructor of this @Component, it is the one Spring uses to supply both
        // services.
        this.reportOptionsService = reportOptionsService;
        this.reportMetaDataService = reportMetaDataService;
    }
}
