/*
 * Holds the column keys and the per-column alignment, display format, width and filter-group
 * tables for a GSM line report, and copies them onto a ReportMetaDataEntity. Each setter walks the
 * entity's attributes, uses each attribute's getValue() as the key into one table, and changes the
 * matching attributes in place. Attributes with no entry keep whatever they had. A request
 * durationType of 3 switches the voice-limit column to duration formatting, both in the report
 * metadata and in the Excel export format map that getExcelFormat builds. The only shared state is
 * the set of static immutable tables, so the setters can run in any order.
 */
package com.evberex.communicationsuite.utilities.settings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose instance setters and static tables are used side by side. The class has no
 * instance fields, so one shared instance is enough.
 */
@Component
public class SettingsGsmUtility {

    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    /**
     * These column keys must equal the attribute values in the report metadata, because every
     * table lookup below matches on attribute.getValue().
     */
    public static final String GSM_NO_NAME_LIST = "gsmNo";
    public static final String FIRST_NAME_LIST = "firstName";
    public static final String TITLE_LIST = "title";
    public static final String ORGANIZATION_LIST = "organization";
    public static final String LINE_TYPE_LIST = "lineType";
    public static final String OPERATOR_NAME = "operatorName";
    public static final String EMPLOYEE_NUMBER_LIST = "employeeNumber";
    public static final String EMAIL_LIST = "email";
    public static final String USER_TYPE_LIST = "userType";
    public static final String FIRST_SEEN_LIST = "firstSeen";
    public static final String LAST_SEEN_LIST = "lastSeen";
    public static final String MIN_DATA_LIST = "minData";
    public static final String MAX_DATA_LIST = "maxData";
    public static final String DATA_LIMIT_LIST = "dataLimit";
    public static final String LIMIT_POLICY = "limitPolicy";
    public static final String VOICE_LIMIT_LIST = "voiceLimit";
    public static final String DOMESTIC_COST_LIMIT_LIST = "domesticCostLimit";
    public static final String ARCHIVE_DATE_COLUMN = "archiveDate";
    public static final String STATUS_LIST = "status";
    public static final String PERMANENT_TARIFF_NAMES_LIST = "permanentTariffNames";
    public static final String NOTES_LIST = "notes";
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String FORMAT_DATA_VALUE = "data";
    public static final String ALIGN_LEFT_VALUE = "left";
    /**
     * GSM_DATA_COLUMNS holds the same three data-amount keys that GSM_REPORT_COLUMN_FORMAT maps to
     * the "data" format.
     */
    public static final List<String> GSM_COLUMNS =
            List.of(OPERATOR_NAME,
                    MIN_DATA_LIST,
                    MAX_DATA_LIST,
                    DATA_LIMIT_LIST,
                    VOICE_LIMIT_LIST,
                    DOMESTIC_COST_LIMIT_LIST,
                    PERMANENT_TARIFF_NAMES_LIST,
                    NOTES_LIST);
    public static final List<String> GSM_DATA_COLUMNS =
            List.of(MIN_DATA_LIST,
                    MAX_DATA_LIST,
                    DATA_LIMIT_LIST);

    /**
     * Every entry here is left-aligned. Columns missing from this map keep their existing
     * alignment when it is passed to setReportColumnAlign. Map.ofEntries makes the map immutable
     * and fails at class initialisation on a duplicate key.
     */
    public static final Map<String, String> GSM_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(GSM_NO_NAME_LIST, ALIGN_LEFT_VALUE),
            Map.entry(OPERATOR_NAME, ALIGN_LEFT_VALUE),
            Map.entry(FIRST_NAME_LIST, ALIGN_LEFT_VALUE),
            Map.entry(TITLE_LIST, ALIGN_LEFT_VALUE),
            Map.entry(ORGANIZATION_LIST, ALIGN_LEFT_VALUE),
            Map.entry(LINE_TYPE_LIST, ALIGN_LEFT_VALUE),
            Map.entry(EMPLOYEE_NUMBER_LIST, ALIGN_LEFT_VALUE),
            Map.entry(EMAIL_LIST, ALIGN_LEFT_VALUE),
            Map.entry(USER_TYPE_LIST, ALIGN_LEFT_VALUE),
            Map.entry(PERMANENT_TARIFF_NAMES_LIST, ALIGN_LEFT_VALUE),
            Map.entry(NOTES_LIST, ALIGN_LEFT_VALUE)
    );

    /**
     * minData, maxData and dataLimit get "data" and the other listed keys get "string".
     * voiceLimit, domesticCostLimit, firstSeen and lastSeen are absent, so setReportColumnFormat
     * leaves their format untouched.
     */
    public static final Map<String, String> GSM_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(GSM_NO_NAME_LIST, FORMAT_STRING_VALUE),
            Map.entry(OPERATOR_NAME, FORMAT_STRING_VALUE),
            Map.entry(FIRST_NAME_LIST, FORMAT_STRING_VALUE),
            Map.entry(TITLE_LIST, FORMAT_STRING_VALUE),
            Map.entry(ORGANIZATION_LIST, FORMAT_STRING_VALUE),
            Map.entry(LINE_TYPE_LIST, FORMAT_STRING_VALUE),
            Map.entry(EMPLOYEE_NUMBER_LIST, FORMAT_STRING_VALUE),
            Map.entry(EMAIL_LIST, FORMAT_STRING_VALUE),
            Map.entry(USER_TYPE_LIST, FORMAT_STRING_VALUE),
            Map.entry(MIN_DATA_LIST, FORMAT_DATA_VALUE),
            Map.entry(MAX_DATA_LIST, FORMAT_DATA_VALUE),
            Map.entry(DATA_LIMIT_LIST, FORMAT_DATA_VALUE),
            Map.entry(PERMANENT_TARIFF_NAMES_LIST, FORMAT_STRING_VALUE),
            Map.entry(NOTES_LIST, FORMAT_STRING_VALUE)
    );
    /**
     * Applied as a second pass only when durationType is 3, so voiceLimit gets a format only in
     * that case.
     */
    public static final Map<String, String> GSM_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(VOICE_LIMIT_LIST, FORMAT_STRING_VALUE)
    );

    /**
     * Used only to fill attributes whose width is still null. A width that is already set is never
     * overwritten by these values.
     */
    public static final Map<String, Integer> GSM_REPORT_COLUMN_WIDTH = Map.ofEntries(
            Map.entry(GSM_NO_NAME_LIST, 200),
            Map.entry(FIRST_NAME_LIST, 200),
            Map.entry(TITLE_LIST, 170),
            Map.entry(ORGANIZATION_LIST, 200),
            Map.entry(LINE_TYPE_LIST, 170),
            Map.entry(DOMESTIC_COST_LIMIT_LIST, 170),
            Map.entry(PERMANENT_TARIFF_NAMES_LIST, 300),
            Map.entry(NOTES_LIST, 200)

    );

    /**
     * Filter-group identifiers that setColumnFilterTriggers stores on attributes through
     * GSM_NO_LIST_FILTER_COLUMN_VALUES.
     */
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String GSM_NO_FILTER_COLUMN_VALUE = "gsm-line";
    public static final String DATE_FILTER_COLUMN_VALUE = "date";
    public static final String PERSONNEL_INFO_FILTER_COLUMN_VALUE = "personal-info";
    public static final String LIMITS_FILTER_COLUMN_VALUE = "limits";

    /**
     * Sorts columns into the five filter groups above; for example, lastSeen becomes "date" and
     * email becomes "personal-info". A key absent here, such as archiveDate, gets no filter from
     * setColumnFilterTriggers.
     */
    public static final Map<String, String> GSM_NO_LIST_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(GSM_NO_NAME_LIST, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(OPERATOR_NAME, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(LINE_TYPE_LIST, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(STATUS_LIST, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(NOTES_LIST, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(ORGANIZATION_LIST, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(FIRST_NAME_LIST, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(FIRST_SEEN_LIST, DATE_FILTER_COLUMN_VALUE),
            Map.entry(LAST_SEEN_LIST, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TITLE_LIST, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(EMPLOYEE_NUMBER_LIST, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(EMAIL_LIST, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(USER_TYPE_LIST, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            Map.entry(MIN_DATA_LIST, LIMITS_FILTER_COLUMN_VALUE),
            Map.entry(MAX_DATA_LIST, LIMITS_FILTER_COLUMN_VALUE),
            Map.entry(DATA_LIMIT_LIST, LIMITS_FILTER_COLUMN_VALUE),
            Map.entry(VOICE_LIMIT_LIST, LIMITS_FILTER_COLUMN_VALUE),
            Map.entry(PERMANENT_TARIFF_NAMES_LIST, LIMITS_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_COST_LIMIT_LIST, LIMITS_FILTER_COLUMN_VALUE),
            Map.entry(LIMIT_POLICY, LIMITS_FILTER_COLUMN_VALUE)
    );

    /**
     * Builds a new mutable map on each call. It wraps the immutable Map.ofEntries result in a
     * HashMap because replace on the immutable map would throw UnsupportedOperationException, and
     * because callers then never share a copy. request must not be null, since getDurationType is
     * called on it.
     */
    public static Map<String, ExportCellFormatEnums> getExcelFormat(AllGsmLinesRequest request) {
        Map<String, ExportCellFormatEnums> excelFormat = new HashMap<>(Map.ofEntries(
                Map.entry(FIRST_SEEN_LIST, ExportCellFormatEnums.DATE),
                Map.entry(LAST_SEEN_LIST, ExportCellFormatEnums.DATE),
                Map.entry(MIN_DATA_LIST, ExportCellFormatEnums.FLOAT),
                Map.entry(MAX_DATA_LIST, ExportCellFormatEnums.FLOAT),
                Map.entry(DATA_LIMIT_LIST, ExportCellFormatEnums.FLOAT),
                Map.entry(VOICE_LIMIT_LIST, ExportCellFormatEnums.FLOAT),
                Map.entry(DOMESTIC_COST_LIMIT_LIST, ExportCellFormatEnums.INTEGER)
        ));
        // The null check runs first so that equals is never called on null. For example,
        // durationType 3 gives voiceLimit DURATION_SEC_TO_HH_MM_SS, while null or any other value
        // leaves voiceLimit as FLOAT.
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
            // replace changes only a key that is already present, and voiceLimit is always seeded
            // above, so this always takes effect.
            excelFormat.replace(VOICE_LIMIT_LIST, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
        }
        return excelFormat;
    }

    /**
     * The first pass sets formats from GSM_REPORT_COLUMN_FORMAT. The second pass runs only for
     * durationType 3 and sets voiceLimit to "string", a key the first pass never touches. With
     * durationType 2, voiceLimit keeps its previous format. With 3, minData still becomes "data"
     * and voiceLimit becomes "string".
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, AllGsmLinesRequest request) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> GSM_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(GSM_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> GSM_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
                    .forEach(attribute -> attribute.setFormat(GSM_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
        }
    }

    /**
     * Unlike the width setter, this overwrites the alignment of every matching attribute, even one
     * that already had an alignment. The caller chooses the map, typically
     * GSM_REPORT_COLUMN_ALIGN.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlignment.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    /**
     * Fills only missing widths, so widths already set on the entity take precedence. For example,
     * a firstName attribute with a null width gets 200 from GSM_REPORT_COLUMN_WIDTH, while one
     * already at 150 stays at 150.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) &&
                        customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Sets the filter group of each attribute whose value is a known key; other attributes keep
     * their existing filter. Running it more than once gives the same result.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    if (SettingsGsmUtility.GSM_NO_LIST_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                        attribute.setFilter(SettingsGsmUtility.GSM_NO_LIST_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                });
    }
}
