/*
 * Holds the column vocabulary for the report-log reports and turns a report-log request into SQL
 * filter text and column metadata. Static maps key each column by the string that metadata
 * attributes, value filters and the request's detail carry, and give it a width, alignment,
 * format, filter trigger, export cell style or SQL column name. unitMinMaxValueFilterWhereClause
 * joins the conditions from getValueFilterCondition with a DISTINCTCOUNT range into one WHERE
 * clause, passing every number through toNumericLiteral first. The instance setters change the
 * attributes of a ReportMetaDataEntity in place. The two row-detail methods map the request's
 * detail choice to a header text and to the SQL expression for that column.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

import static java.util.Map.entry;

/**
 * @implSpec
 * <p>
 *     Utility class contains useful methods / values related to Report Logs
 * </p>
 * */
@Component
public class ReportLogsReportsUtility implements LoggerSupport {
    /**
     * Both services are assigned only in the constructor.
     */
    private IReportOptionsService reportOptionsService;
    private IReportMetaDataService reportMetaDataService;
    /**
     * The SQL keyword fragments carry their own surrounding spaces, so pieces can be appended back
     * to back without separators; String.format patterns below add another space around them,
     * giving double spaces that SQL ignores.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    /**
     * Column keys are matched by equality against an attribute's value, a value filter's column or
     * the request's detail, so renaming one changes which entries every map below finds.
     */
    public static final String COMPANY = "company";
    public static final String SITE = "site";
    public static final String DEPARTMENT = "department";
    public static final String USER = "user";
    public static final String URL = "url";
    public static final String USER_NAME = "userName";
    public static final String USER_COUNT_ORG = "userCount";
    public static final String LOGIN_COUNT_ORG = "loginCount";
    public static final String REPORT_COUNT_ORG = "reportCount";
    public static final String EXPORT_COUNT_ORG = "exportCount";
    public static final String SETTINGS_COUNT_ORG = "settingsCount";
    public static final String UPDATE_COUNT_ORG = "updateCount";
    public static final String INSERT_COUNT_ORG = "insertCount";
    public static final String DELETE_COUNT_ORG = "deleteCount";
    public static final String OTHER_COUNT_ORG = "otherCount";
    public static final String TOTAL_ORG = "total";
    public static final String OPERATION_COUNT_URL = "operationCount";
    public static final String MIN_DURATION_URL = "minDuration";
    public static final String MAX_DURATION_URL = "maxDuration";
    public static final String AVG_DURATION_URL = "avgDuration";
    public static final String TYPE_ALL = "type";
    public static final String LOG_DATE = "logDate";
    public static final String RIGHTS = "rights";
    public static final String HTTP_STATUS = "httpStatus";
    public static final String DURATION = "duration";
    public static final String RESPONSE_SIZE = "responseSize";
    public static final String URL_PARAMETERS = "urlParameters";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String ACTIONS = "actions";
    /**
     * Values that setColumnFilterTriggers stores as an attribute's filter; several column keys
     * share each one.
     */
    public static final String PAGE_PARAMETER_FILTER_COLUMN_VALUE = "page-parameters";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String PERSONNEL_INFO_FILTER_COLUMN_VALUE = "personal-info";
    /**
     * Widths for the all-logs columns, applied by setReportColumnWidth only to attributes whose
     * width is still null. Map.ofEntries builds an immutable map and throws
     * IllegalArgumentException during class initialisation if a key is listed twice, so each key
     * may appear once per map.
     */
    public static final Map<String, Integer> REPORT_LOGS_ALL_COLUMN_WIDTHS =
            Map.ofEntries(
                    entry(COMPANY, 150),
                    entry(USER, 200),
                    entry(USER_NAME, 200),
                    entry(URL, 300),
                    entry(TYPE_ALL, 150),
                    entry(LOG_DATE, 150),
                    entry(RIGHTS, 250),
                    entry(HTTP_STATUS, 130),
                    entry(RESPONSE_SIZE, 150),
                    entry(URL_PARAMETERS, 175),
                    entry(IP_ADDRESS, 150)
            );
    /**
     * Widths for the URL report: the url column takes 250 and each of the five numeric columns
     * 125.
     */
    public static final Map<String, Integer> REPORT_LOGS_URL_COLUMN_WIDTHS =
            Map.ofEntries(
                    entry(URL, 250),
                    entry(USER_COUNT_ORG, 125),
                    entry(OPERATION_COUNT_URL, 125),
                    entry(MIN_DURATION_URL, 125),
                    entry(MAX_DURATION_URL, 125),
                    entry(AVG_DURATION_URL, 125)
            );
    /**
     * Widths for the person report; user and userName take 500 each, and every count column takes
     * 160.
     */
    public static final Map<String, Integer> REPORT_LOGS_PERSON_COLUMN_WIDTHS = Map.ofEntries(
            entry(USER, 500),
            entry(USER_NAME, 500),
            entry(LOGIN_COUNT_ORG, 160),
            entry(REPORT_COUNT_ORG, 160),
            entry(EXPORT_COUNT_ORG, 160),
            entry(SETTINGS_COUNT_ORG, 160),
            entry(UPDATE_COUNT_ORG, 160),
            entry(INSERT_COUNT_ORG, 160),
            entry(DELETE_COUNT_ORG, 160),
            entry(OTHER_COUNT_ORG, 160),
            entry(TOTAL_ORG, 160)
    );
    /**
     * Department, site and company width maps share the same count columns at 160 and differ only
     * in their 200-wide name column.
     */
    public static final Map<String, Integer> REPORT_LOGS_DEPARTMENT_COLUMN_WIDTHS = Map.ofEntries(
            entry(DEPARTMENT, 200),
            entry(USER_COUNT_ORG, 160),
            entry(LOGIN_COUNT_ORG, 160),
            entry(EXPORT_COUNT_ORG, 160),
            entry(REPORT_COUNT_ORG, 160),
            entry(SETTINGS_COUNT_ORG, 160),
            entry(UPDATE_COUNT_ORG, 160),
            entry(INSERT_COUNT_ORG, 160),
            entry(DELETE_COUNT_ORG, 160),
            entry(OTHER_COUNT_ORG, 160),
            entry(TOTAL_ORG, 160)
    );
    public static final Map<String, Integer> REPORT_LOGS_COMPANY_COLUMN_WIDTHS = Map.ofEntries(
            entry(COMPANY, 200),
            entry(USER_COUNT_ORG, 160),
            entry(LOGIN_COUNT_ORG, 160),
            entry(EXPORT_COUNT_ORG, 160),
            entry(REPORT_COUNT_ORG, 160),
            entry(SETTINGS_COUNT_ORG, 160),
            entry(UPDATE_COUNT_ORG, 160),
            entry(INSERT_COUNT_ORG, 160),
            entry(DELETE_COUNT_ORG, 160),
            entry(OTHER_COUNT_ORG, 160),
            entry(TOTAL_ORG, 160)
    );
    public static final Map<String, Integer> REPORT_LOGS_SITE_COLUMN_WIDTHS = Map.ofEntries(
            entry(SITE, 200),
            entry(USER_COUNT_ORG, 160),
            entry(LOGIN_COUNT_ORG, 160),
            entry(EXPORT_COUNT_ORG, 160),
            entry(REPORT_COUNT_ORG, 160),
            entry(SETTINGS_COUNT_ORG, 160),
            entry(UPDATE_COUNT_ORG, 160),
            entry(INSERT_COUNT_ORG, 160),
            entry(DELETE_COUNT_ORG, 160),
            entry(OTHER_COUNT_ORG, 160),
            entry(TOTAL_ORG, 160)
    );
    /**
     * Holds the same fourteen keys as REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP, the
     * four URL measures included.
     */
    public static final List<String> REPORT_LOGS_ORG_VALUE_FILTER_COLUMNS = List.of(
            USER_COUNT_ORG,
            LOGIN_COUNT_ORG,
            REPORT_COUNT_ORG,
            EXPORT_COUNT_ORG,
            SETTINGS_COUNT_ORG,
            UPDATE_COUNT_ORG,
            INSERT_COUNT_ORG,
            DELETE_COUNT_ORG,
            OTHER_COUNT_ORG,
            TOTAL_ORG,
            OPERATION_COUNT_URL,
            MAX_DURATION_URL,
            MIN_DURATION_URL,
            AVG_DURATION_URL
    );
    /**
     * The person counts leave out userCount, just as the person width map has no userCount column.
     */
    public static final List<String> REPORT_LOGS_PERSON_VALUE_FILTER_COLUMNS = List.of(
            LOGIN_COUNT_ORG,
            REPORT_COUNT_ORG,
            EXPORT_COUNT_ORG,
            SETTINGS_COUNT_ORG,
            UPDATE_COUNT_ORG,
            INSERT_COUNT_ORG,
            DELETE_COUNT_ORG,
            OTHER_COUNT_ORG,
            TOTAL_ORG
    );
    /**
     * URL report columns that take a value filter: userCount plus the four URL measures.
     */
    public static final List<String> REPORT_LOGS_URL_VALUE_FILTER_COLUMNS = List.of(
            USER_COUNT_ORG,
            OPERATION_COUNT_URL,
            MAX_DURATION_URL,
            MIN_DURATION_URL,
            AVG_DURATION_URL
    );
    /**
     * Translates a value-filter key to the SQL column its condition is written against.
     * getValueFilterCondition's switch lists exactly these fourteen keys, so a key added here also
     * needs a case there or it yields an empty condition. total maps to TOTALINROWCOUNT and
     * operationCount to URLCOUNT rather than to the upper-cased key.
     */
    public static final Map<String, String> REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP =
            Map.ofEntries(
                    entry(USER_COUNT_ORG, "USERCOUNT"),
                    entry(LOGIN_COUNT_ORG, "LOGINCOUNT"),
                    entry(REPORT_COUNT_ORG, "REPORTCOUNT"),
                    entry(EXPORT_COUNT_ORG, "EXPORTCOUNT"),
                    entry(SETTINGS_COUNT_ORG, "SETTINGSCOUNT"),
                    entry(UPDATE_COUNT_ORG, "UPDATECOUNT"),
                    entry(INSERT_COUNT_ORG, "INSERTCOUNT"),
                    entry(DELETE_COUNT_ORG, "DELETECOUNT"),
                    entry(OTHER_COUNT_ORG, "OTHERCOUNT"),
                    entry(TOTAL_ORG, "TOTALINROWCOUNT"),
                    entry(OPERATION_COUNT_URL, "URLCOUNT"),
                    entry(MAX_DURATION_URL, "MAXDURATION"),
                    entry(MIN_DURATION_URL, "MINDURATION"),
                    entry(AVG_DURATION_URL, "AVGDURATION")
            );
    /**
     * URL report triggers: the url column gets page-parameters and each numeric column
     * value-filters.
     */
    public static final Map<String, String> REPORT_LOGS_URL_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(URL, PAGE_PARAMETER_FILTER_COLUMN_VALUE),
            entry(USER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(OPERATION_COUNT_URL, VALUE_FILTER_COLUMN_VALUE),
            entry(MAX_DURATION_URL, VALUE_FILTER_COLUMN_VALUE),
            entry(MIN_DURATION_URL, VALUE_FILTER_COLUMN_VALUE),
            entry(AVG_DURATION_URL, VALUE_FILTER_COLUMN_VALUE)
    );
    /**
     * Person report triggers: user gets organization, userName personal-info, and each count
     * value-filters.
     */
    public static final Map<String, String> REPORT_LOGS_PERSON_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(USER, ORGANIZATION_FILTER_COLUMN_VALUE),
            entry(USER_NAME, PERSONNEL_INFO_FILTER_COLUMN_VALUE),
            entry(LOGIN_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(REPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(EXPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(SETTINGS_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(UPDATE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(INSERT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(DELETE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(OTHER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(TOTAL_ORG, VALUE_FILTER_COLUMN_VALUE)
    );
    /**
     * Department, site and company trigger maps give their name column organization and every
     * count column value-filters.
     */
    public static final Map<String, String> REPORT_LOGS_DEPARTMENT_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(DEPARTMENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            entry(USER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(LOGIN_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(REPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(EXPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(SETTINGS_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(UPDATE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(INSERT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(DELETE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(OTHER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(TOTAL_ORG, VALUE_FILTER_COLUMN_VALUE)
    );
    public static final Map<String, String> REPORT_LOGS_SITE_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(SITE, ORGANIZATION_FILTER_COLUMN_VALUE),
            entry(USER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(LOGIN_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(REPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(EXPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(SETTINGS_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(UPDATE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(INSERT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(DELETE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(OTHER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(TOTAL_ORG, VALUE_FILTER_COLUMN_VALUE)
    );
    public static final Map<String, String> REPORT_LOGS_COMPANY_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(COMPANY, ORGANIZATION_FILTER_COLUMN_VALUE),
            entry(USER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(LOGIN_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(REPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(EXPORT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(SETTINGS_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(UPDATE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(INSERT_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(DELETE_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(OTHER_COUNT_ORG, VALUE_FILTER_COLUMN_VALUE),
            entry(TOTAL_ORG, VALUE_FILTER_COLUMN_VALUE)
    );
    /**
     * Export cell format per numeric column; every entry, the three durations included, is
     * INTEGER.
     */
    public static final Map<String, ExportCellFormatEnums> REPORT_LOGS_ORG_EXPORT_STYLE_MAP =
            Map.ofEntries(
                    entry(USER_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(LOGIN_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(REPORT_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(EXPORT_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(SETTINGS_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(UPDATE_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(INSERT_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(DELETE_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(OTHER_COUNT_ORG, ExportCellFormatEnums.INTEGER),
                    entry(TOTAL_ORG, ExportCellFormatEnums.INTEGER),
                    entry(OPERATION_COUNT_URL, ExportCellFormatEnums.INTEGER),
                    entry(MAX_DURATION_URL, ExportCellFormatEnums.INTEGER),
                    entry(MIN_DURATION_URL, ExportCellFormatEnums.INTEGER),
                    entry(AVG_DURATION_URL, ExportCellFormatEnums.INTEGER)
            );
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String LOG_DATE_DAILY = "daily";
    /**
     * Format for the twelve text columns: logDate alone is daily, every other key string. Count
     * columns are absent, so setReportColumnFormat leaves their format as it was.
     */
    public static final Map<String, String> ALL_REPORT_COLUMN_FORMAT =
            Map.ofEntries(
                    entry(COMPANY, FORMAT_STRING_VALUE),
                    entry(SITE, FORMAT_STRING_VALUE),
                    entry(DEPARTMENT, FORMAT_STRING_VALUE),
                    entry(URL, FORMAT_STRING_VALUE),
                    entry(USER, FORMAT_STRING_VALUE),
                    entry(USER_NAME, FORMAT_STRING_VALUE),
                    entry(LOG_DATE, LOG_DATE_DAILY),
                    entry(TYPE_ALL, FORMAT_STRING_VALUE),
                    entry(HTTP_STATUS, FORMAT_STRING_VALUE),
                    entry(IP_ADDRESS, FORMAT_STRING_VALUE),
                    entry(URL_PARAMETERS, FORMAT_STRING_VALUE),
                    entry(RIGHTS, FORMAT_STRING_VALUE)
            );
    /**
     * Covers the same twelve text columns as ALL_REPORT_COLUMN_FORMAT, each aligned left.
     */
    public static final Map<String, String> ALL_REPORT_COLUMN_ALIGN =
            Map.ofEntries(
                    entry(COMPANY, ALIGN_LEFT_VALUE),
                    entry(SITE, ALIGN_LEFT_VALUE),
                    entry(DEPARTMENT, ALIGN_LEFT_VALUE),
                    entry(URL, ALIGN_LEFT_VALUE),
                    entry(USER, ALIGN_LEFT_VALUE),
                    entry(USER_NAME, ALIGN_LEFT_VALUE),
                    entry(LOG_DATE, ALIGN_LEFT_VALUE),
                    entry(TYPE_ALL, ALIGN_LEFT_VALUE),
                    entry(HTTP_STATUS, ALIGN_LEFT_VALUE),
                    entry(IP_ADDRESS, ALIGN_LEFT_VALUE),
                    entry(URL_PARAMETERS, ALIGN_LEFT_VALUE),
                    entry(RIGHTS, ALIGN_LEFT_VALUE)
            );

    /**
     * @apiNote Builds the WHERE clause for the value filters and the unit min / max of a Nuxt request.
     *
     * @param request: Request from the Nuxt frontend
     * @return
     * <p>
     * StringBuilder consisting of where clause to fit the selected column Value filter constraints
     * </p>
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(
            final ReportLogsReportNuxtRequest request
    ) {
        // The builder starts empty, so its length later tells whether any value-filter condition
        // was written.
        StringBuilder whereClause = new StringBuilder();
        // Only the filters ReportUtility returns for this request and the fourteen-key SQL column
        // map are turned into conditions.
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        if (!valueFilters.isEmpty()) {
            // WHERE opens the first condition and AND joins each later one: loginCount 2 to 8 and
            // total 10 to 20 give " WHERE LOGINCOUNT  BETWEEN  2  AND  8 AND TOTALINROWCOUNT
            // BETWEEN  10  AND  20".
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter));
            }
        }
        // A null bound is skipped, but a blank or non-numeric one throws NumberFormatException in
        // toNumericLiteral before the range is written.
        String unitMin = request.getUnitMin() != null ? toNumericLiteral(request.getUnitMin()) : null;
        String unitMax = request.getUnitMax() != null ? toNumericLiteral(request.getUnitMax()) : null;
        if (unitMin != null || unitMax != null) {
            // The range is joined to earlier value filters with AND, or opens the clause with
            // WHERE when none were written.
            whereClause.append(whereClause.length() > 0 ? AND : WHERE);
            // A null getNotPattern counts as not negated. When negated, the range is excluded: min
            // 5 and max 10 give " ( DISTINCTCOUNT < 5  OR  DISTINCTCOUNT > 10 ) ".
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                // With one bound the parentheses hold a single comparison: max 10 alone gives " (
                // DISTINCTCOUNT > 10 ) ".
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
            }
            else {
                // Without a max, the min alone becomes a lower bound. Min 5 gives " DISTINCTCOUNT
                // >= 5 ".
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                // Both bounds give the inclusive " DISTINCTCOUNT >= 5  AND  DISTINCTCOUNT <= 10 ".
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        // Stays empty when there are no valid value filters and neither bound is set, so it adds
        // nothing to the query.
        return whereClause;
    }


    /**
     * Fills in widths only for attributes whose width is still null and whose value is a key of
     * customWidth, leaving widths already set untouched. With REPORT_LOGS_URL_COLUMN_WIDTHS, a url
     * attribute with no width gets 250.
     */
    public void setReportColumnWidth(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, Integer> customWidth) {
        reportMetaDataEntity
                .getAttributes()
                .stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(
                        attribute -> attribute.setWidth(customWidth.get(attribute.getValue()))
                );
    }

    /**
     * Unlike the width setter, this overwrites the alignment of every attribute whose value is a
     * key of the map, whatever it held before; the map's values, despite the parameter name, are
     * stored as alignments.
     */
    public void setReportColumnAlign(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, String> customWidth) {
        reportMetaDataEntity
                .getAttributes()
                .stream()
                .filter(attribute -> customWidth.containsKey(attribute.getValue()))
                .forEach(
                        attribute -> attribute.setAlign(customWidth.get(attribute.getValue()))
                );
    }

    /**
     * Overwrites the format of each attribute found in ALL_REPORT_COLUMN_FORMAT: logDate becomes
     * daily and the other eleven keys string, while attributes outside the map keep theirs.
     */
    public void setReportColumnFormat(final ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity
                .getAttributes()
                .stream()
                .filter(attribute -> ALL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(
                        attribute -> attribute.setFormat(ALL_REPORT_COLUMN_FORMAT.get(attribute.getValue()))
                );
    }

    /**
     * @return
     * <p>
     *     WHERE Clause to contribute to the ultimate WHERE query with respect to the VALUE FILTERS
     * </p>
     * @apiNote
     * <ul>
     *     <li>%s BETWEEN %s AND %s: the filter is not negated</li>
     *     <li>%s != %s: the filter is negated and has no MAX value</li>
     *     <li>%s NOT BETWEEN %s AND %s: the filter is negated and has a MAX value</li>
     * </ul>
     * Unknown columns give an empty condition.
     */
    public static String getValueFilterCondition(ValueFilters valueFilter) {
        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        String sqlColumnName = REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);
        // Switching on a null column throws NullPointerException. The cases are exactly the
        // fourteen keys of the SQL column map, so sqlColumnName is not null inside them.
        switch (column) {
            case USER_COUNT_ORG,
                    LOGIN_COUNT_ORG,
                    REPORT_COUNT_ORG,
                    EXPORT_COUNT_ORG,
                    SETTINGS_COUNT_ORG,
                    UPDATE_COUNT_ORG,
                    INSERT_COUNT_ORG,
                    DELETE_COUNT_ORG,
                    OTHER_COUNT_ORG,
                    TOTAL_ORG,
                    OPERATION_COUNT_URL,
                    MIN_DURATION_URL,
                    MAX_DURATION_URL,
                    AVG_DURATION_URL -> {
                // Not negated gives an inclusive BETWEEN: loginCount min 2 max 8 gives "LOGINCOUNT
                // BETWEEN  2  AND  8". Both bounds go through toNumericLiteral, so each must parse
                // as a number on this path.
                if (!valueFilter.isNotPattern()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, toNumericLiteral(min), AND, toNumericLiteral(max));
                }
                else {
                    // Negated with an empty max excludes just the min value: min 3 gives
                    // "LOGINCOUNT  !=  3".
                    if (valueFilter.getMax().equals("")) {
                        return String.format("%s %s %s", sqlColumnName, " != ", toNumericLiteral(min));
                    }
                    // Negated with a max uses NOT BETWEEN, keeping only rows below min or above
                    // max.
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, toNumericLiteral(min), AND, toNumericLiteral(max));
                }
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * Trims the text, parses it as a BigDecimal and prints it without an exponent, so " 1e3 "
     * becomes "1000" and "5.0" stays "5.0". Blank or non-numeric text throws NumberFormatException
     * and null throws NullPointerException, so only text that parses as a number is spliced into
     * the SQL.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }


    /**
     * Sets each attribute's filter from the first map holding its value, in the order URL, person,
     * department, site, company; attributes in none keep their filter. Keys shared by several
     * maps, such as userCount, map to value-filters in each, so with the current entries this
     * order does not change the result.
     */
    public void setColumnFilterTriggers(final ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(
                attribute -> {
                    if (REPORT_LOGS_URL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(REPORT_LOGS_URL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                    } else if (REPORT_LOGS_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(REPORT_LOGS_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));

                    } else if (REPORT_LOGS_DEPARTMENT_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(REPORT_LOGS_DEPARTMENT_FILTER_COLUMN_VALUES.get(attribute.getValue()));

                    } else if (REPORT_LOGS_SITE_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(REPORT_LOGS_SITE_FILTER_COLUMN_VALUES.get(attribute.getValue()));

                    } else if (REPORT_LOGS_COMPANY_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(REPORT_LOGS_COMPANY_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                    }
                }
        );
    }


    /**
     * Looks up the localized header for the row-detail column in the given bundle; a null detail
     * gives an empty string, and ResourceBundle.getString throws MissingResourceException for an
     * absent key.
     */
    public String getRowDetailName(ReportLogsReportNuxtRequest request, ResourceBundle bundle) {
        if (request.getDetail() == null) {
            return "";
        }
        return switch (request.getDetail()) {
            case HTTP_STATUS -> bundle.getString("all_report_logs_header_http_status");
            case URL -> bundle.getString("all_report_logs_header_url");
            case COMPANY -> bundle.getString("company_report_logs_header_company");
            case SITE -> bundle.getString("site_report_logs_header_site");
            case DEPARTMENT -> bundle.getString("department_report_logs_header_department");
            // "person" is matched as a literal with no constant; "user", "userName" and any
            // unknown detail fall to the default user-name header.
            case "person" -> bundle.getString("all_report_logs_header_user");
            default -> bundle.getString("all_report_logs_header_user_name");
        };
    }


    /**
     * Returns the SQL expression for the row-detail column. Its cases mirror getRowDetailName, so
     * a new detail needs a case in both to keep header and column paired. A null detail falls back
     * to URL here, while getRowDetailName gives an empty header for it.
     */
    public static String getRowDetailColumnName(ReportLogsReportNuxtRequest request) {
        if (request.getDetail() == null) {
            return "URL";
        }
        return switch (request.getDetail()) {
            // The status is returned as text through CAST rather than in its stored type.
            case HTTP_STATUS -> "CAST(HTTPSTATUS AS NVARCHAR(30))";
            case URL -> "URL";
            case COMPANY -> "COMPANYNAME";
            case SITE -> "SITENAME";
            case DEPARTMENT -> "DEPARTMENTNAME";
            case "person" -> "FIRSTNAME";
            // The default is qualified with the nrl alias, so the query it is placed in must
            // define that alias.
            default -> "nrl.USERNAME";
        };
    }

    /**
     * Spring injects both services through this single constructor.
     */
    public ReportLogsReportsUtility(final IReportOptionsService reportOptionsService,
                                    final IReportMetaDataService reportMetaDataService) {
        this.reportOptionsService = reportOptionsService;
        this.reportMetaDataService = reportMetaDataService;
    }
}
