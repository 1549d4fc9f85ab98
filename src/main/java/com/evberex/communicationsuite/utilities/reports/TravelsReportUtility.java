/*
 * Configures travel report column metadata, turns custom column formulas and min/max value filters
 * into SQL fragments, builds readable date range labels, and parses a compact duration and
 * trip-day filter expression. transmuteCustomColumnFilters validates the request's custom column
 * names and formulas and, when ReportUtility returns definitions, sets hasCustomColumnDefinitions
 * on the OrganizationGsm request. The where-clause builders and setAppLevelAdjustments read that
 * flag later, so the transmute step has to run first for custom columns to be filtered and shown.
 * setAppLevelAdjustments fills alignment, format, width, visibility, filter triggers, drill-down
 * actions and localized text on the ReportMetaDataEntity attributes, in a fixed order. parse is
 * standalone: it turns user input such as "2:4/1.:3." into duration and trip-day bounds on a new
 * OrganizationGsm.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.Date;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose instance methods adjust report metadata and request state. The static members
 * (constant maps, where-clause builders, parse) can be used without the bean. Localized error text
 * comes from the "messages" bundle in the current user's locale, taken from ContextManager.
 */
@Component
public class TravelsReportUtility implements LoggerSupport {

    /**
     * A bare digit run such as "5". In simple mode it sets an exact duration, min = max = 5, and
     * in slash mode it fills the duration side the same way.
     */
    private static final Pattern SIMPLE_NUMBER = Pattern.compile("^(\\d+)$");
    /**
     * Simple-mode duration range "min:max", for example "3:7" gives minDuration 3 and maxDuration
     * 7. Neither mode requires min to be at most max.
     */
    private static final Pattern RANGE_NUMBER = Pattern.compile("^(\\d+):(\\d+)$");

    /**
     * A trailing dot marks a trip day, so "4." means trip day 4. A dot anywhere in a part is what
     * separates a day part from a duration part.
     */
    private static final Pattern DAY_ONLY = Pattern.compile("^(\\d+)\\.$");
    /**
     * Only strict "<" or ">" followed by digits. In simple mode "<=5" passes none of the checks
     * and is rejected, while the slash mode's COMP_DURATION does accept "<=".
     */
    private static final Pattern DURATION_ONLY_COMP = Pattern.compile("^[<>]\\d+$");

    /**
     * Simple-mode trip day range "a.:b.", for example "2.:5." gives minTripDay 2 and maxTripDay 5.
     * The regex is the same as RANGE_DAY.
     */
    private static final Pattern DAY_OF_TRIP_RANGE = Pattern.compile("^(\\d+)\\.:([0-9]+)\\.$");
    /**
     * Slash-mode duration comparison with an optional "=", for example "<=12" or ">3".
     */
    private static final Pattern COMP_DURATION = Pattern.compile("^[<>]=?\\d+$");
    /**
     * Day comparison with an optional "=" and a required trailing dot, for example ">=3.". It is
     * used in both modes.
     */
    private static final Pattern COMP_DAY = Pattern.compile("^[<>]=?\\d+\\.$");
    /**
     * Slash-mode duration range, the same regex as RANGE_NUMBER.
     */
    private static final Pattern RANGE_DURATION = Pattern.compile("^(\\d+):(\\d+)$");
    private static final Pattern RANGE_DAY = Pattern.compile("^(\\d+)\\.:([0-9]+)\\.$");

    /**
     * SQL keywords padded with spaces on both sides so they can be concatenated without extra
     * separators. WHERE is also compared as a whole string to find a clause that got no
     * conditions.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    /**
     * Column keys, compared with Attribute.getValue() on the report metadata and used as keys in
     * every lookup map below. Values are kept exactly as written, including "appreverDate".
     */
    public static final String TRAVEL_NUMBER = "gsmNo";
    public static final String TRAVEL_FIRST_NAME = "firstName";
    public static final String TRAVEL_TITLE = "title";
    public static final String TRAVEL_ORGANIZATION = "organization";
    public static final String TRAVEL_LINE_TYPE = "lineType";
    public static final String TRAVEL_DESTINATION = "destination";
    public static final String TRAVEL_START = "startDate";
    public static final String TRAVEL_END = "endDate";
    public static final String TRAVEL_DAY_COUNT = "dayCount";
    public static final String TRAVEL_CREATE_USER = "createUser";
    public static final String TRAVEL_CREATE_DATE = "createDate";
    public static final String TRAVEL_APPROVER_USER = "approverUser";
    public static final String TRAVEL_APPROVER_DATE = "appreverDate";
    public static final String TRAVEL_STATUS = "status";
    public static final String TRAVEL_NOTES = "notes";
    public static final String TRAVEL_TOTAL_COUNT = "travelCount";
    public static final String TRAVEL_PENDING = "pending";
    public static final String TRAVEL_REFUSED = "refused";
    public static final String TRAVEL_PLANNED = "planned";
    public static final String TRAVEL_ONGOING = "ongoing";
    public static final String TRAVEL_ENDED = "ended";
    public static final String TRAVEL_CHANGE_TARIFF = "changeTariff";
    public static final String TRAVEL_PREVIOUS_DAY_COUNT = "previousDay";
    public static final String TRAVEL_NEXT_DAY_COUNT = "nextDay";
    public static final String TRAVEL_ORGANIZATION_CODE = "organizationCode";
    public static final String TRAVEL_DAYS_BEFORE_BILL = "daysBeforeBill";
    public static final String TRAVEL_DAYS_AFTER_BILL = "daysAfterBill";
    public static final String TRAVEL_DAILY_INTERNET_USAGE = "dailyInternetUsage";

    /**
     * Internet usage columns. They get the "data" format, a value filter, and a " (MB)" suffix on
     * their header text during export.
     */
    public static final String TRAVEL_ROAMING_INTERNET_USAGE = "roamingInternetUsage";
    public static final String TRAVEL_DELTA_ROAMING_INTERNET_USAGE = "deltaRoamingInternetUsage";
    public static final String TRAVEL_LEFT_INTERNET_USAGE = "leftInternetUsage";
    /**
     * The days-left column is used only when the request carries daysLeft. Otherwise it is hidden,
     * left out of custom column SQL names and left out of detail filter conditions.
     */
    public static final String TRAVEL_DAYS_LEFT = "daysLeft";

    /**
     * Placeholder keys for up to five custom columns. setAppLevelAdjustments builds them as
     * "optional" + (index + 1), so they must stay in that form.
     */
    public static final String OPTIONAL_1_DETAIL_ORG = "optional1";
    public static final String OPTIONAL_2_DETAIL_ORG = "optional2";
    public static final String OPTIONAL_3_DETAIL_ORG = "optional3";
    public static final String OPTIONAL_4_DETAIL_ORG = "optional4";
    public static final String OPTIONAL_5_DETAIL_ORG = "optional5";

    /**
     * Values written into attribute format, align and filter properties. Their meaning depends on
     * whatever reads the metadata.
     */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String FORMAT_DAILY_VALUE = "daily";
    public static final String FORMAT_DEFAULT_DATE_VALUE = "defaultDate";
    public static final String FORMAT_DATA_VALUE = "data";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String GSM_NO_FILTER_COLUMN_VALUE = "gsm-line";
    public static final String PERSONNEL_FILTER_COLUMN_VALUE = "personal-info";
    public static final String DESTINATION_FILTER_COLUMN_VALUE = "destination";
    public static final String DATE_FILTER_COLUMN_VALUE = "date";
    public static final String TRAVEL_NOTES_FILTER_COLUMN_VALUE = "travel-notes";
    public static final String TRAVEL_STATUS_FILTER_COLUMN_VALUE = "travel-status";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String OPTIONAL_FILTER_COLUMN_VALUE = "custom-column-filter";

    /**
     * Detail-only columns. setAppLevelAdjustments sets visible to 3 on them when showDetail is
     * null.
     */
    public static final List<String> TRAVEL_DETAILS_COLUMNS = List.of(
            TRAVEL_TITLE, TRAVEL_LINE_TYPE, TRAVEL_DAY_COUNT, TRAVEL_CREATE_USER, TRAVEL_CREATE_DATE, TRAVEL_APPROVER_USER
            , TRAVEL_APPROVER_DATE, TRAVEL_CHANGE_TARIFF, TRAVEL_PREVIOUS_DAY_COUNT, TRAVEL_NEXT_DAY_COUNT
            , TRAVEL_DAYS_BEFORE_BILL, TRAVEL_DAYS_AFTER_BILL, TRAVEL_DAILY_INTERNET_USAGE, TRAVEL_ROAMING_INTERNET_USAGE
            , TRAVEL_DELTA_ROAMING_INTERNET_USAGE, TRAVEL_LEFT_INTERNET_USAGE, TRAVEL_DAYS_LEFT
    );

    /**
     * Format per column. setReportColumnFormat writes these over any format an attribute already
     * has. Date columns get "defaultDate" or "daily", and usage columns get "data".
     */
    public static final Map<String, String> TRAVELS_REPORTS_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(TRAVEL_NUMBER, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_FIRST_NAME, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_TITLE, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_ORGANIZATION_CODE, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_ORGANIZATION, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_LINE_TYPE, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_DESTINATION, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_START, FORMAT_DEFAULT_DATE_VALUE),
            Map.entry(TRAVEL_END, FORMAT_DEFAULT_DATE_VALUE),
            Map.entry(TRAVEL_CREATE_USER, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_CREATE_DATE, FORMAT_DAILY_VALUE),
            Map.entry(TRAVEL_APPROVER_USER, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_APPROVER_DATE, FORMAT_DAILY_VALUE),
            Map.entry(TRAVEL_STATUS, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_NOTES, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_TOTAL_COUNT, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_PENDING, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_REFUSED, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_PLANNED, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_ONGOING, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_ENDED, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_CHANGE_TARIFF, FORMAT_STRING_VALUE),
            Map.entry(TRAVEL_DAILY_INTERNET_USAGE, FORMAT_DATA_VALUE),
            Map.entry(TRAVEL_ROAMING_INTERNET_USAGE, FORMAT_DATA_VALUE),
            Map.entry(TRAVEL_DELTA_ROAMING_INTERNET_USAGE, FORMAT_DATA_VALUE),
            Map.entry(TRAVEL_LEFT_INTERNET_USAGE, FORMAT_DATA_VALUE)
    );

    /**
     * Alignment per column. Every entry is "left", and setReportColumnAlign overwrites existing
     * values for these keys.
     */
    public static final Map<String, String> TRAVELS_REPORTS_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(TRAVEL_NUMBER, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_FIRST_NAME, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_TITLE, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_ORGANIZATION_CODE, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_ORGANIZATION, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_LINE_TYPE, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_DESTINATION, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_START, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_END, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_CREATE_USER, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_CREATE_DATE, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_APPROVER_USER, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_APPROVER_DATE, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_STATUS, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_NOTES, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_TOTAL_COUNT, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_PENDING, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_REFUSED, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_PLANNED, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_ONGOING, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_ENDED, ALIGN_LEFT_VALUE),
            Map.entry(TRAVEL_CHANGE_TARIFF, ALIGN_LEFT_VALUE)
    );

    /**
     * Widths used when showDetail is null (summary view). They are applied only to attributes
     * whose width is still null.
     */
    public static final Map<String, Integer> TRAVELS_REPORTS_COLUMN_WIDTH = Map.ofEntries(
            Map.entry(TRAVEL_NUMBER, 150),
            Map.entry(TRAVEL_FIRST_NAME, 200),
            Map.entry(TRAVEL_TITLE, 170),
            Map.entry(TRAVEL_ORGANIZATION, 200),
            Map.entry(TRAVEL_LINE_TYPE, 100),
            Map.entry(TRAVEL_DESTINATION, 150),
            Map.entry(TRAVEL_START, 100),
            Map.entry(TRAVEL_END, 100),
            Map.entry(TRAVEL_STATUS, 150),
            Map.entry(TRAVEL_NOTES, 350),
            Map.entry(TRAVEL_TOTAL_COUNT, 150),
            Map.entry(TRAVEL_PENDING, 150),
            Map.entry(TRAVEL_REFUSED, 150),
            Map.entry(TRAVEL_PLANNED, 150),
            Map.entry(TRAVEL_ONGOING, 150),
            Map.entry(TRAVEL_ENDED, 150),
            Map.entry(TRAVEL_CHANGE_TARIFF, 300)
    );

    /**
     * Widths used when showDetail is set (detail view). This map also covers the day count, usage
     * and days-left columns.
     */
    public static final Map<String, Integer> TRAVELS_REPORTS_COLUMN_WIDTH_DETAILS = Map.ofEntries(
            Map.entry(TRAVEL_NUMBER, 100),
            Map.entry(TRAVEL_FIRST_NAME, 200),
            Map.entry(TRAVEL_TITLE, 170),
            Map.entry(TRAVEL_ORGANIZATION, 200),
            Map.entry(TRAVEL_LINE_TYPE, 100),
            Map.entry(TRAVEL_DESTINATION, 150),
            Map.entry(TRAVEL_START, 100),
            Map.entry(TRAVEL_END, 100),
            Map.entry(TRAVEL_DAY_COUNT, 80),
            Map.entry(TRAVEL_PREVIOUS_DAY_COUNT, 80),
            Map.entry(TRAVEL_NEXT_DAY_COUNT, 80),
            Map.entry(TRAVEL_CREATE_USER, 160),
            Map.entry(TRAVEL_CREATE_DATE, 150),
            Map.entry(TRAVEL_APPROVER_USER, 160),
            Map.entry(TRAVEL_APPROVER_DATE, 150),
            Map.entry(TRAVEL_STATUS, 150),
            Map.entry(TRAVEL_NOTES, 350),
            Map.entry(TRAVEL_TOTAL_COUNT, 150),
            Map.entry(TRAVEL_PENDING, 150),
            Map.entry(TRAVEL_REFUSED, 150),
            Map.entry(TRAVEL_PLANNED, 150),
            Map.entry(TRAVEL_ONGOING, 150),
            Map.entry(TRAVEL_ENDED, 150),
            Map.entry(TRAVEL_CHANGE_TARIFF, 300),
            Map.entry(TRAVEL_DAILY_INTERNET_USAGE, 150),
            Map.entry(TRAVEL_ROAMING_INTERNET_USAGE, 150),
            Map.entry(TRAVEL_DELTA_ROAMING_INTERNET_USAGE, 150),
            Map.entry(TRAVEL_LEFT_INTERNET_USAGE, 150),
            Map.entry(TRAVEL_DAYS_LEFT, 80)
    );

    /**
     * Filter trigger type per column, copied onto attributes by setColumnFilterTriggers. The
     * optionalN keys make inserted custom columns use the custom-column filter.
     */
    public static final Map<String, String> TRAVELS_REPORTS_FILTER_COLUMN = Map.ofEntries(
            Map.entry(TRAVEL_NUMBER, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_FIRST_NAME, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_TITLE, PERSONNEL_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_ORGANIZATION, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_LINE_TYPE, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DESTINATION, DESTINATION_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_CREATE_DATE, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_APPROVER_DATE, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_START, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_END, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_NOTES, TRAVEL_NOTES_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_STATUS, TRAVEL_STATUS_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_TOTAL_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_PENDING, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_REFUSED, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_PLANNED, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_ONGOING, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_ENDED, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DAY_COUNT, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_PREVIOUS_DAY_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_NEXT_DAY_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DAYS_BEFORE_BILL, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DAYS_AFTER_BILL, DATE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DAILY_INTERNET_USAGE, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_ROAMING_INTERNET_USAGE, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DELTA_ROAMING_INTERNET_USAGE, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_LEFT_INTERNET_USAGE, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TRAVEL_DAYS_LEFT, DATE_FILTER_COLUMN_VALUE),

            Map.entry(OPTIONAL_1_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_2_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_3_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_4_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_5_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE)
    );

    /**
     * SQL expressions for summary value filters. Each column is cast to DECIMAL(19, 2) so BETWEEN
     * and != compare numbers. The map is immutable and is also passed to ReportUtility as the
     * defined SQL names for custom formulas.
     */
    public static final Map<String, String> TRAVEL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.of(
            TRAVEL_TOTAL_COUNT, " CAST(TRAVELCOUNT AS DECIMAL(19, 2)) ",
            TRAVEL_PENDING, " CAST(PENDING AS DECIMAL(19, 2)) ",
            TRAVEL_REFUSED, " CAST(REFUSED AS DECIMAL(19, 2)) ",
            TRAVEL_PLANNED, " CAST(PLANNED AS DECIMAL(19, 2)) ",
            TRAVEL_ONGOING, " CAST(ONGOING AS DECIMAL(19, 2)) ",
            TRAVEL_ENDED, " CAST(ENDED AS DECIMAL(19, 2)) "
    );

    /**
     * Summary SQL expressions plus the raw optionalN columns. unitMinMaxValueFilterWhereClause and
     * getValueFilterCondition use it once the request has custom column definitions.
     */
    public static final Map<String, String> TRAVEL_PERSON_CUSTOM_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(TRAVEL_TOTAL_COUNT, " CAST(TRAVELCOUNT AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_PENDING, " CAST(PENDING AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_REFUSED, " CAST(REFUSED AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_PLANNED, " CAST(PLANNED AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_ONGOING, " CAST(ONGOING AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_ENDED, " CAST(ENDED AS DECIMAL(19, 2)) "),

            Map.entry(OPTIONAL_1_DETAIL_ORG, " optional1 "),
            Map.entry(OPTIONAL_2_DETAIL_ORG, " optional2 "),
            Map.entry(OPTIONAL_3_DETAIL_ORG, " optional3 "),
            Map.entry(OPTIONAL_4_DETAIL_ORG, " optional4 "),
            Map.entry(OPTIONAL_5_DETAIL_ORG, " optional5 ")
    );

    /**
     * Detail SQL expressions, including days left. Map.of returns an immutable map, so
     * transmuteCustomColumnFilters copies it into a HashMap before removing an entry.
     */
    public static final Map<String, String> TRAVEL_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.of(
            TRAVEL_PREVIOUS_DAY_COUNT, " CAST(PREVIOUSDAY AS DECIMAL(19, 2)) ",
            TRAVEL_NEXT_DAY_COUNT, " CAST(NEXTDAY AS DECIMAL(19, 2)) ",
            TRAVEL_DAYS_BEFORE_BILL, " CAST(DAYSBEFOREBILL AS DECIMAL(19, 2)) ",
            TRAVEL_DAYS_AFTER_BILL, " CAST(DAYSAFTERBILL AS DECIMAL(19, 2)) ",
            TRAVEL_DAILY_INTERNET_USAGE, " CAST(PASTAVGROAMINGINT AS DECIMAL(19, 2)) ",
            TRAVEL_ROAMING_INTERNET_USAGE, " CAST(TOTALROAMINGINT AS DECIMAL(19, 2)) ",
            TRAVEL_DELTA_ROAMING_INTERNET_USAGE, " CAST(DELTAROAMINGINT AS DECIMAL(19, 2)) ",
            TRAVEL_LEFT_INTERNET_USAGE, " CAST(LEFTROAMINGINT AS DECIMAL(19, 2)) ",
            TRAVEL_DAYS_LEFT, " CAST(DAYSLEFT AS DECIMAL(19, 2)) "
    );

    /**
     * Detail SQL expressions plus the optionalN columns, used by the detail where-clause builder
     * when custom column definitions exist.
     */
    public static final Map<String, String> TRAVEL_CUSTOM_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(TRAVEL_PREVIOUS_DAY_COUNT, " CAST(PREVIOUSDAY AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_NEXT_DAY_COUNT, " CAST(NEXTDAY AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_DAYS_BEFORE_BILL, " CAST(DAYSBEFOREBILL AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_DAYS_AFTER_BILL, " CAST(DAYSAFTERBILL AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_DAILY_INTERNET_USAGE, " CAST(PASTAVGROAMINGINT AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_ROAMING_INTERNET_USAGE, " CAST(TOTALROAMINGINT AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_DELTA_ROAMING_INTERNET_USAGE, " CAST(DELTAROAMINGINT AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_LEFT_INTERNET_USAGE, " CAST(LEFTROAMINGINT AS DECIMAL(19, 2)) "),
            Map.entry(TRAVEL_DAYS_LEFT, " CAST(DAYSLEFT AS DECIMAL(19, 2)) "),

            Map.entry(OPTIONAL_1_DETAIL_ORG, " optional1 "),
            Map.entry(OPTIONAL_2_DETAIL_ORG, " optional2 "),
            Map.entry(OPTIONAL_3_DETAIL_ORG, " optional3 "),
            Map.entry(OPTIONAL_4_DETAIL_ORG, " optional4 "),
            Map.entry(OPTIONAL_5_DETAIL_ORG, " optional5 ")
    );

    /**
     * Export cell type per column. Columns not listed get no entry here.
     */
    public static final Map<String, ExportCellFormatEnums> TRAVELS_EXPORT_STYLE_MAP = Map.ofEntries(
            Map.entry(TRAVEL_NUMBER, ExportCellFormatEnums.INTEGER),
            Map.entry(TRAVEL_START, ExportCellFormatEnums.DATE),
            Map.entry(TRAVEL_END, ExportCellFormatEnums.DATE),
            Map.entry(TRAVEL_DAY_COUNT, ExportCellFormatEnums.INTEGER),
            Map.entry(TRAVEL_TOTAL_COUNT, ExportCellFormatEnums.INTEGER),
            Map.entry(TRAVEL_PREVIOUS_DAY_COUNT, ExportCellFormatEnums.INTEGER),
            Map.entry(TRAVEL_NEXT_DAY_COUNT, ExportCellFormatEnums.INTEGER),
            Map.entry(TRAVEL_DAYS_AFTER_BILL, ExportCellFormatEnums.INTEGER),
            Map.entry(TRAVEL_DAYS_BEFORE_BILL, ExportCellFormatEnums.INTEGER));

    /**
     * Columns declared as "integer", passed to ReportUtility.getCustomColumnDefinition together
     * with the SQL name map when formulas are resolved.
     */
    public static final Map<String, String> TRAVELS_DATA_TYPE_MAP = Map.ofEntries(
            Map.entry(TRAVEL_TOTAL_COUNT, "integer"),
            Map.entry(TRAVEL_PENDING, "integer"),
            Map.entry(TRAVEL_REFUSED, "integer"),
            Map.entry(TRAVEL_PLANNED, "integer"),
            Map.entry(TRAVEL_ONGOING, "integer"),
            Map.entry(TRAVEL_ENDED, "integer"),
            Map.entry(TRAVEL_PREVIOUS_DAY_COUNT, "integer"),
            Map.entry(TRAVEL_NEXT_DAY_COUNT, "integer"),
            Map.entry(TRAVEL_DAYS_BEFORE_BILL, "integer"),
            Map.entry(TRAVEL_DAYS_AFTER_BILL, "integer"));

    /**
     * Fills only widths that are still null and have a key in customWidth. A width set earlier is
     * never overwritten, so repeated calls don't change widths already set.
     */
    public void setReportColumnWidth(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue())
                ).forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Copies the filter trigger type onto every attribute whose value is a key in
     * TRAVELS_REPORTS_FILTER_COLUMN. Other attributes keep their current filter.
     */
    public void setColumnFilterTriggers(final ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (TRAVELS_REPORTS_FILTER_COLUMN.containsKey(attribute.getValue())) {
                attribute.setFilter(TRAVELS_REPORTS_FILTER_COLUMN.get(attribute.getValue()));
            }
        });
    }

    /**
     * Overwrites the format of each attribute whose value is a key in customFormat. The others are
     * left untouched.
     */
    public void setReportColumnFormat(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, String> customFormat) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> customFormat.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(customFormat.get(attribute.getValue())));
    }

    /**
     * Overwrites the alignment of each attribute whose value is a key in customAlign.
     */
    public void setReportColumnAlign(final ReportMetaDataEntity reportMetaDataEntity, final Map<String, String> customAlign) {
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }

    /**
     * Sets valueFilter to 1 on eleven columns: the six status counts, the four internet usage
     * columns and days left. Other attributes keep their current valueFilter.
     */
    public static void activateValueFilterListOrg(final OrganizationGsm request, final ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals(TRAVEL_TOTAL_COUNT )
                    ||attribute.getValue().equals(TRAVEL_PENDING)
                    ||attribute.getValue().equals(TRAVEL_REFUSED)
                    ||attribute.getValue().equals(TRAVEL_PLANNED)
                    ||attribute.getValue().equals(TRAVEL_ONGOING)
                    ||attribute.getValue().equals(TRAVEL_ENDED)
                    ||attribute.getValue().equals(TRAVEL_DAILY_INTERNET_USAGE)
                    ||attribute.getValue().equals(TRAVEL_ROAMING_INTERNET_USAGE)
                    ||attribute.getValue().equals(TRAVEL_DELTA_ROAMING_INTERNET_USAGE)
                    ||attribute.getValue().equals(TRAVEL_LEFT_INTERNET_USAGE)
                    ||attribute.getValue().equals(TRAVEL_DAYS_LEFT)){

                attribute.setValueFilter(1);
            }
        });
    }

    /**
     * True when both lists are null. Otherwise it compares the two list sizes. The only caller
     * reaches it after checking that both lists are non-empty.
     */
    public boolean doesCustomColumnIndicesMatch(final OrganizationGsm request) {
        return (request.getCustomColumnNames() == null && request.getCustomFormulas() == null) || (request.getCustomColumnNames().size() == request.getCustomFormulas().size());
    }

    /**
     * True for a null or empty name list, or when every name still has text after stripping
     * whitespace. For example ["a", " "] gives false.
     */
    public boolean isColumnNameNonEmpty(final OrganizationGsm request) {
        return (CollectionUtils.isEmpty(request.getCustomColumnNames())) || (request.getCustomColumnNames().stream().map(String::strip).noneMatch(String::isEmpty));
    }

    /**
     * Same rule as the name check, applied to the formula list.
     */
    public boolean isColumnFormulaNonEmpty(final OrganizationGsm request) {
        return (CollectionUtils.isEmpty(request.getCustomFormulas())) || (request.getCustomFormulas().stream().map(String::strip).noneMatch(String::isEmpty));
    }

    /**
     * Turns index-paired custom column names and formulas into CustomColumnDefinition objects
     * stored on the request. isAll selects the detail SQL column map instead of the summary one.
     * Any invalid input throws UnprocessableEntityException with a localized message.
     */
    public void transmuteCustomColumnFilters(final OrganizationGsm request, final boolean isAll) throws UnprocessableEntityException {
        final User user = ContextManager.get().getUser();
        // The bundle is resolved before any validation so every error path below can localize its
        // message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final List<CustomColumnDefinition> columnDefinitions = new ArrayList<>();
        // A blank name or formula anywhere fails the whole request through the else branch at the
        // end.
        if (isColumnNameNonEmpty(request) && isColumnFormulaNonEmpty(request)) {
            // The size check runs only when both lists are present. If one list is empty, the
            // block below is skipped and the request is left unchanged.
            if (!CollectionUtils.isEmpty(request.getCustomColumnNames())
                    && !CollectionUtils.isEmpty(request.getCustomFormulas())
                    && !doesCustomColumnIndicesMatch(request)) {
                throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
            }

            if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas())) {
                // Names and formulas are paired by index. The size check above guarantees that
                // get(i) on the formula list stays in range.
                for (int i = 0; i < request.getCustomColumnNames().size(); i++) {

                    final String rawFormula = request.getCustomFormulas().get(i);
                    // A formula containing any of "<", ">" or "=" is rejected, so formulas with
                    // "!=" are rejected as well.
                    if (rawFormula.contains(">") || rawFormula.contains("<") || rawFormula.contains("=") || rawFormula.contains("!=")) {
                        throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                    }

                    // Only the first parsed expression is kept. An empty or null parse result is
                    // rejected with the raw formula in the message.
                    final List<String> formulas = ReportHelper.rangeParser(rawFormula);
                    if (CollectionUtils.isEmpty(formulas)) {
                        throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                    }

                    columnDefinitions.add(CustomColumnDefinition.builder()
                            .columnName(request.getCustomColumnNames().get(i))
                            .columnFormula(formulas.get(0))
                            .build()
                    );
                }
                // The preliminary definitions are stored on the request before the call below,
                // which receives the request as its first argument.
                request.setCustomColumnDefinitions(columnDefinitions);

                Map<String, String> definedCustomColumnsSqlNames;
                // Detail (all) requests use the detail SQL names. Days left is offered to formulas
                // only when the request carries daysLeft, which is why the immutable map is copied
                // before remove.
                if (isAll) {
                    if (Objects.nonNull(request.getDaysLeft())) {
                        definedCustomColumnsSqlNames = new HashMap<>(TRAVEL_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
                    } else {
                        definedCustomColumnsSqlNames = new HashMap<>(TRAVEL_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
                        definedCustomColumnsSqlNames.remove(TRAVEL_DAYS_LEFT);
                    }
                } else {
                    // Summary requests use the person map directly; it is never modified here, so
                    // no copy is needed.
                    definedCustomColumnsSqlNames = TRAVEL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP;
                }

                // The third flag is true only for a detail request without showDetail. The fourth
                // flag is the isAll value itself.
                final List<CustomColumnDefinition> customColumnDefinitions = ReportUtility.getCustomColumnDefinition(request, TRAVELS_DATA_TYPE_MAP,
                        definedCustomColumnsSqlNames,
                        isAll && Objects.isNull(request.getShowDetail()),
                        isAll
                );

                // If any resolved definition is invalid, the request is rejected and the message
                // names the first invalid formula.
                if (!customColumnDefinitions.isEmpty() && customColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
                    final String invalidFormula = customColumnDefinitions
                            .stream()
                            .filter(CustomColumnDefinition::isInvalid)
                            .map(CustomColumnDefinition::getColumnFormula)
                            .findFirst()
                            .orElse("");
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
                }
                // Only a non-empty result sets hasCustomColumnDefinitions and replaces the
                // preliminary list. With an empty result the flag stays false, and the
                // where-clause builders then use the plain SQL maps.
                if (!customColumnDefinitions.isEmpty()) {
                    request.setHasCustomColumnDefinitions(true);
                    request.setCustomColumnDefinitions(customColumnDefinitions);
                }
            }
        } else {
            throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
        }
    }

    /**
     * Builds the summary where clause from ReportUtility's valid value filters, joined with AND.
     * It returns an empty builder when there are none. For pending 1..5 and ended 0..2 the result
     * reads roughly " WHERE CAST(PENDING…) BETWEEN 1 AND 5 AND CAST(ENDED…) BETWEEN 0 AND 2".
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(final OrganizationGsm request) {
        StringBuilder whereClause = new StringBuilder();
        // The SQL map is chosen by hasCustomColumnDefinitions, so optionalN filters count as valid
        // only after transmuteCustomColumnFilters found custom columns.
        final List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, request.isHasCustomColumnDefinitions() ? TRAVEL_PERSON_CUSTOM_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP : TRAVEL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                final ValueFilters valueFilter = valueFilters.get(i);
                // Every condition after the first is prefixed with AND. Columns with no SQL
                // mapping yield "1=1", which keeps the AND chain well formed.
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter, request));
            }
        }
        return whereClause;
    }

    /**
     * Detail version of the where clause. Nothing is produced unless showDetail is set, and
     * conditions come from getValueFilterConditionDetails.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClauseDetails(final OrganizationGsm request) {
        StringBuilder whereClause = new StringBuilder();
        final List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request,
                request.isHasCustomColumnDefinitions() ? TRAVEL_CUSTOM_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP : TRAVEL_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        if (!valueFilters.isEmpty() && Objects.nonNull(request.getShowDetail())) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                final ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                String clause = getValueFilterConditionDetails(valueFilter, request);
                // If a condition comes back empty, the AND just appended is cut off again so the
                // clause doesn't end in a dangling AND.
                if (clause.isEmpty() && i > 0) {
                    whereClause.replace(whereClause.lastIndexOf(AND), whereClause.length(), "");
                }
                whereClause.append(clause);
            }
        }
        // A bare " WHERE " with no conditions is turned into an empty builder so callers never
        // append an empty WHERE.
        if (whereClause.toString().equals(WHERE)) {
            return new StringBuilder();
        }
        return whereClause;
    }

    /**
     * Returns one summary SQL predicate for a value filter. The SQL column comes from the person
     * map (with or without custom columns), and min and max are normalized by numericLiteral.
     */
    public static String getValueFilterCondition(final ValueFilters valueFilter, final OrganizationGsm request) {
        final String column = valueFilter.getColumn();
        final String min = valueFilter.getMin();
        final String max = valueFilter.getMax();
        final String sqlColumnName = request.isHasCustomColumnDefinitions()
                ? TRAVEL_PERSON_CUSTOM_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column)
                : TRAVEL_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        // notPattern false gives "col BETWEEN min AND max". notPattern true gives NOT BETWEEN when
        // max is present, or "col != min" when max is null or empty. For example min "5", max ""
        // and notPattern give "… != 5".
        Function<Boolean, String> buildCondition = (notPattern) -> {

            if(!notPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, numericLiteral(min), AND, numericLiteral(max));
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, numericLiteral(min), AND, numericLiteral(max));
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", numericLiteral(min));
                }
            }

        };
        // Status count columns are always filtered. optionalN columns are filtered only when the
        // request has custom column definitions. Anything else returns the neutral "1=1".
        switch (column) {
            case TRAVEL_TOTAL_COUNT, TRAVEL_PENDING, TRAVEL_REFUSED, TRAVEL_PLANNED, TRAVEL_ONGOING, TRAVEL_ENDED -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                } else {
                    return "1=1"; // True condition to ensure no impact on existing conditions
                }
            }
        }
    }

    /**
     * Detail version of the predicate builder. The SQL column stays null when showDetail is null,
     * which is why unitMinMaxValueFilterWhereClauseDetails calls it only when showDetail is set.
     */
    public static String getValueFilterConditionDetails(final ValueFilters valueFilter, final OrganizationGsm request) {
        final String column = valueFilter.getColumn();
        final String min = valueFilter.getMin();
        final String max = valueFilter.getMax();
        final String sqlColumnName = Objects.isNull(request.getShowDetail()) ? null : (request.isHasCustomColumnDefinitions()
                ? TRAVEL_CUSTOM_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column)
                : TRAVEL_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column));

        Function<Boolean, String> buildCondition = (notPattern) -> {

            if(!notPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, numericLiteral(min), AND, numericLiteral(max));
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, numericLiteral(min), AND, numericLiteral(max));
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", numericLiteral(min));
                }
            }

        };

        // The eight detail value columns are always filtered. Days left is filtered only when the
        // request has daysLeft, optionalN only with custom definitions, and everything else
        // becomes "1=1".
        switch (column) {
            case TRAVEL_PREVIOUS_DAY_COUNT, TRAVEL_NEXT_DAY_COUNT, TRAVEL_DAYS_AFTER_BILL, TRAVEL_DAYS_BEFORE_BILL, TRAVEL_DAILY_INTERNET_USAGE,
                    TRAVEL_ROAMING_INTERNET_USAGE, TRAVEL_DELTA_ROAMING_INTERNET_USAGE, TRAVEL_LEFT_INTERNET_USAGE -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (Objects.nonNull(request.getDaysLeft()) && column.equals(TRAVEL_DAYS_LEFT)) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }  else if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                } else {
                    return "1=1"; // True condition to ensure no impact on existing conditions
                }
            }
        }
    }

    /**
     * Normalizes a bound through BigDecimal so only a plain number reaches the SQL text. For
     * example " 1E+2 " becomes "100" and "007" becomes "7". Null or blank values are returned
     * unchanged, and non-numeric text raises NumberFormatException.
     */
    private static String numericLiteral(final String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        return new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * Applies every metadata adjustment for a travel report in order: static styling, visibility,
     * custom column insertion, filter flags, days-left hiding, drill-down actions, then
     * localization. The bundle supplies the localized tooltips and texts.
     */
    public void setAppLevelAdjustments(final ResourceBundle bundle, final ReportMetaDataEntity reportMetaDataEntity, final OrganizationGsm request, final Integer showDetail) {
        setReportColumnAlign(reportMetaDataEntity, TRAVELS_REPORTS_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, TRAVELS_REPORTS_COLUMN_FORMAT);
        // Widths depend on showDetail: the summary map when it is null, the detail map otherwise.
        setReportColumnWidth(reportMetaDataEntity, Objects.isNull(showDetail) ? TRAVELS_REPORTS_COLUMN_WIDTH : TRAVELS_REPORTS_COLUMN_WIDTH_DETAILS);

        if (Objects.isNull(showDetail)) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> TRAVEL_DETAILS_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setVisible(3));
        }

        // With subscribers equal to 2, matching attributes whose visible is 2 are switched to 1.
        // The match uses TRAVEL_NUMBER.contains, so an attribute value passes when it occurs
        // inside "gsmNo".
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> TRAVEL_NUMBER.contains(attribute.getValue()) && attribute.getVisible().equals(2)).forEach(attribute -> attribute.setVisible(1));
        }

        // If no organizationCode attribute exists, orElseGet returns a detached Attribute, so the
        // visibility calls below have no effect on the metadata.
        final Attribute organizationCode = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals(TRAVEL_ORGANIZATION_CODE)).findAny().orElseGet(Attribute::new);
        if (Objects.isNull(showDetail)) {
            organizationCode.setVisible(3);
        } else if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()) {
            organizationCode.setVisible(1);
        }

        if (request.isHasCustomColumnDefinitions()) {
            // The chart icon is hidden when the current sort key, with every "-" removed and
            // stripped, equals a custom column placeholder name. For example "-optional2" is
            // compared as "optional2".
            if (request.getCustomColumnDefinitions().stream().anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                    .equals(request.getSort().replace("-", "").strip()))) {
                request.setHideChartIcon(true);
            }

            List<Attribute> attributesToInsert = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five custom columns are turned into attributes, matching the optional1 to
            // optional5 keys that the SQL maps and grand totals support.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                final Attribute attribute = new Attribute();
                // Inserted custom columns get visible 4, a value filter and excludeVisibility,
                // with name, tooltip and width taken from their definitions.
                attribute.setVisible(4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions
                        .get(j)
                        .getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions
                        .get(j)
                        .getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributesToInsert.add(attribute);
            }

            List<Attribute> existingAttributes = reportMetaDataEntity.getAttributes();
            int actionsIndex = -1;

            // The first attribute whose value is "actions" sets the insertion point, so custom
            // columns appear just before it. Without one they are appended at the end.
            for (int i = 0; i < existingAttributes.size(); i++) {
                if ("actions".equals(existingAttributes.get(i).getValue())) {
                    actionsIndex = i;
                    break;
                }
            }

            if (actionsIndex != -1) {
                existingAttributes.addAll(actionsIndex, attributesToInsert);
            } else {
                existingAttributes.addAll(attributesToInsert);
            }
        }

        // These run after the custom columns are inserted so the new optionalN attributes also
        // receive their filter trigger.
        setColumnFilterTriggers(reportMetaDataEntity);
        activateValueFilterListOrg(request, reportMetaDataEntity);

        if (Objects.isNull(request.getDaysLeft())) {
            // When daysLeft is not requested, the days-left column is hidden. If it doesn't exist,
            // the change lands on a detached Attribute.
            final Attribute daysLeftAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals(TRAVEL_DAYS_LEFT)).findAny().orElseGet(Attribute::new);
            daysLeftAttr.setVisible(3);
        }

        // Drill-down setup for every page except ".all" pages. The last dot-separated segment of
        // the page id is the entity type. For "…site" both lookups target "organization" and the
        // link becomes "/report/travels/list/department".
        if (!reportMetaDataEntity.getPageId().contains(".all")) {
            final String[] parts = reportMetaDataEntity.getPageId().split("\\.");
            final String entityType = parts[parts.length - 1].strip();
            // Chooses the attribute that gets the filter action: organization for company, site
            // and department, firstName for person and all, and "" for anything else.
            final String att = entityType.equals("company")
                    || entityType.equals("site")
                    || entityType.equals("department")
                    ? "organization"
                    : entityType.equals("person")
                    || entityType.equals("all")
                    ? "firstName" : "";

            final Attribute orgAttr = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().strip().equals(att))
                    .findAny()
                    .orElseGet(Attribute::new);

            // Same choice as above except that "all" maps to "". The attribute found this way is
            // forced to visible 2.
            final String attributeOrg = entityType.equals("company")
                    || entityType.equals("site")
                    || entityType.equals("department")
                    ? "organization"
                    : entityType.equals("person")
                    ? "firstName" : "";

            final Attribute attributeOrganization = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().strip().equals(attributeOrg))
                    .findAny()
                    .orElseGet(Attribute::new);
            attributeOrganization.setVisible(2);

            // Each level links to the next one down: company to /site, site to /department,
            // department to /person, and person or all to /all. Other types get the bare list URL.
            final String part = entityType.equals("company") ? "/site"
                    : entityType.equals("site") ? "/department"
                    : entityType.equals("department") ? "/person"
                    : entityType.equals("person") ? "/all"
                    : entityType.equals("all") ? "/all" : "";

            final String url = "/report/travels/list" + part;
            orgAttr.setAction(ActionAttr.builder().type("filter").redirectUrl(url).scopeRedirect(true).build());
        }

        // Tooltip and text hold bundle keys and are replaced with localized strings. A missing key
        // is logged per attribute instead of failing the whole report.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The days-left tooltip is a MessageFormat pattern filled with comingNDays, or
                // with "n" when that is null. It is treated this way only when daysLeft is set.
                if (Objects.nonNull(request.getDaysLeft()) && attribute.getTooltip().equals("travels_all_tooltip_days_left")) {
                    attribute.setTooltip(MessageFormat.format(bundle.getString(attribute.getTooltip()), Objects.nonNull(request.getComingNDays()) ? request.getComingNDays() : "n"));
                } else {
                    attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                }

                // During export (exportDefinition present) the four internet usage headers get "
                // (MB)" appended after localization.
                if ((Objects.nonNull(request.getExportDefinition())) && (attribute.getValue().equals(TRAVEL_DAILY_INTERNET_USAGE)
                        || attribute.getValue().equals(TRAVEL_ROAMING_INTERNET_USAGE)
                        || attribute.getValue().equals(TRAVEL_DELTA_ROAMING_INTERNET_USAGE)
                        || attribute.getValue().equals(TRAVEL_LEFT_INTERNET_USAGE))) {
                    attribute.setText(bundle.getString(attribute.getText()) + " (MB)");
                } else {
                    attribute.setText(bundle.getString(attribute.getText()));
                }
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Builds a display label for one of three date filters: "registration" reads the T2 fields,
     * "return" reads T1 and "start" reads T3. Type 8 returns null, and an unknown dateType or a
     * null type also returns null. Dates are parsed as "yyyy-MM-dd HH:mm:ss" and printed as
     * "dd-MM-yyyy".
     */
    public String dateRangeName(final OrganizationGsm request, final String dateType, final ResourceBundle bundle, final User user) {

        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        StringBuilder formattedDateRanges = new StringBuilder();
        // Multi-range labels list at most three ranges. Any further ranges are shown only as " +
        // ...".
        int maxRangesToShow = 3;

        if (dateType.equals("registration")) {
            if (Objects.nonNull(request.getT2DateType())) {
                switch (request.getT2DateType()) {
                    case 8: {
                        return null;
                    }
                    // Type 9 lists the explicit ranges. A range starting and ending on the same
                    // day prints once, otherwise as "start | end". For five ranges A, B, C, D, E
                    // the result is "A + B + C + ...".
                    case 9: {
                        for (int i = 0; i < Math.min(request.getT2DateRanges().size(), maxRangesToShow); i++) {
                            LocalDateTime startDate = LocalDateTime.parse(request.getT2DateRanges().get(i).getStartDate(), inputFormatter);
                            LocalDateTime endDate = LocalDateTime.parse(request.getT2DateRanges().get(i).getEndDate(), inputFormatter);
                            String formattedStartDate = startDate.format(outputFormatter);
                            String formattedEndDate = endDate.format(outputFormatter);

                            if (formattedStartDate.equals(formattedEndDate)) {
                                formattedDateRanges.append(formattedStartDate);
                            } else {
                                formattedDateRanges.append(formattedStartDate).append(" | ").append(formattedEndDate);
                            }

                            // " + " goes between the shown ranges but not after the last one,
                            // whose index is min(size, 3) - 1.
                            if (i != Math.min(request.getT2DateRanges().size(), maxRangesToShow) - 1) {
                                formattedDateRanges.append(" + ");
                            }
                        }

                        if (request.getT2DateRanges().size() > maxRangesToShow) {
                            formattedDateRanges.append(" + ...");
                        }

                        return formattedDateRanges.toString();
                    }
                    // Any other registration type, including 20 to 26, is formatted from
                    // T2DateStart and T2DateEnd. A single day collapses to one date.
                    default: {
                        LocalDateTime startDate = LocalDateTime.parse(request.getT2DateStart(), inputFormatter);
                        LocalDateTime endDate = LocalDateTime.parse(request.getT2DateEnd(), inputFormatter);
                        String formattedStartDate = startDate.format(outputFormatter);
                        String formattedEndDate = endDate.format(outputFormatter);

                        return formattedEndDate.equals(formattedStartDate) ? formattedStartDate : formattedStartDate + " | " + formattedEndDate;
                    }
                }
            }
        } else if (dateType.equals("return")) {
            if (Objects.nonNull(request.getT1DateType())) {
                switch (request.getT1DateType()) {
                    case 8: {
                        return null;
                    }
                    case 9: {
                        for (int i = 0; i < Math.min(request.getT1DateRanges().size(), maxRangesToShow); i++) {
                            LocalDateTime startDate = LocalDateTime.parse(request.getT1DateRanges().get(i).getStartDate(), inputFormatter);
                            LocalDateTime endDate = LocalDateTime.parse(request.getT1DateRanges().get(i).getEndDate(), inputFormatter);
                            String formattedStartDate = startDate.format(outputFormatter);
                            String formattedEndDate = endDate.format(outputFormatter);

                            if (formattedStartDate.equals(formattedEndDate)) {
                                formattedDateRanges.append(formattedStartDate);
                            } else {
                                formattedDateRanges.append(formattedStartDate).append(" | ").append(formattedEndDate);
                            }

                            if (i != Math.min(request.getT1DateRanges().size(), maxRangesToShow) - 1) {
                                formattedDateRanges.append(" + ");
                            }
                        }

                        if (request.getT1DateRanges().size() > maxRangesToShow) {
                            formattedDateRanges.append(" + ...");
                        }

                        return formattedDateRanges.toString();
                    }
                    // Type 20 formats only the start date into the localized "after_date" pattern.
                    case 20: {
                        final LocalDateTime startDate = LocalDateTime.parse(request.getT1DateStart(), inputFormatter);
                        final String formattedStartDate = startDate.format(outputFormatter);
                        return MessageFormat.format(bundle.getString("after_date"), formattedStartDate);
                    }
                    // Types 21, 22, 23 and 26 return fixed localized bill-period labels, whose
                    // bundle keys come from the Date enum.
                    case 21: {
                        return bundle.getString(Date.LAST_BEGINNING_BILL_PERIOD.getValue());
                    }
                    case 22: {
                        return bundle.getString(Date.LAST_BILL_PERIOD.getValue());
                    }
                    case 23: {
                        return bundle.getString(Date.PREVIOUS_BILL_PERIOD.getValue());
                    }
                    case 26: {
                        return bundle.getString(Date.BEGINNING_BILL_PERIOD.getValue());
                    }
                    // Remaining return types are treated as a plain start/end range. A parse
                    // failure surfaces as DateTimeParseException.
                    default: {
                        final LocalDateTime startDate = LocalDateTime.parse(request.getT1DateStart(), inputFormatter);
                        final LocalDateTime endDate = LocalDateTime.parse(request.getT1DateEnd(), inputFormatter);
                        final String formattedStartDate = startDate.format(outputFormatter);
                        final String formattedEndDate = endDate.format(outputFormatter);
                        return formattedEndDate.equals(formattedStartDate) ? formattedStartDate : formattedStartDate + " | " + formattedEndDate;
                    }
                }
            }
        } else if (dateType.equals("start")) {
            if (Objects.nonNull(request.getT3DateType())) {
                switch (request.getT3DateType()) {
                    case 8: {
                        return null;
                    }
                    case 9: {
                        for (int i = 0; i < Math.min(request.getT3DateRanges().size(), maxRangesToShow); i++) {
                            LocalDateTime startDate = LocalDateTime.parse(request.getT3DateRanges().get(i).getStartDate(), inputFormatter);
                            LocalDateTime endDate = LocalDateTime.parse(request.getT3DateRanges().get(i).getEndDate(), inputFormatter);
                            String formattedStartDate = startDate.format(outputFormatter);
                            String formattedEndDate = endDate.format(outputFormatter);

                            if (formattedStartDate.equals(formattedEndDate)) {
                                formattedDateRanges.append(formattedStartDate);
                            } else {
                                formattedDateRanges.append(formattedStartDate).append(" | ").append(formattedEndDate);
                            }

                            if (i != Math.min(request.getT3DateRanges().size(), maxRangesToShow) - 1) {
                                formattedDateRanges.append(" + ");
                            }
                        }

                        if (request.getT3DateRanges().size() > maxRangesToShow) {
                            formattedDateRanges.append(" + ...");
                        }

                        return formattedDateRanges.toString();
                    }
                    // The start filter supports the same relative types (20 to 26) as the return
                    // filter, reading the T3 fields instead.
                    case 20: {
                        final LocalDateTime startDate = LocalDateTime.parse(request.getT3DateStart(), inputFormatter);
                        final String formattedStartDate = startDate.format(outputFormatter);
                        return MessageFormat.format(bundle.getString("after_date"), formattedStartDate);
                    }
                    case 21: {
                        return bundle.getString(Date.LAST_BEGINNING_BILL_PERIOD.getValue());
                    }
                    case 22: {
                        return bundle.getString(Date.LAST_BILL_PERIOD.getValue());
                    }
                    case 23: {
                        return bundle.getString(Date.PREVIOUS_BILL_PERIOD.getValue());
                    }
                    case 26: {
                        return bundle.getString(Date.BEGINNING_BILL_PERIOD.getValue());
                    }
                    default: {
                        final LocalDateTime startDate = LocalDateTime.parse(request.getT3DateStart(), inputFormatter);
                        final LocalDateTime endDate = LocalDateTime.parse(request.getT3DateEnd(), inputFormatter);
                        final String formattedStartDate = startDate.format(outputFormatter);
                        final String formattedEndDate = endDate.format(outputFormatter);
                        return formattedEndDate.equals(formattedStartDate) ? formattedStartDate : formattedStartDate + " | " + formattedEndDate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a custom column number from 1 to 5 to its grand total on the report counts. Any other
     * number, or a null total, yields "".
     */
    public String getOptionalGrandTotal(final CountsOfReports travelReport, final int columnNumber) {
        Object grandTotal = null;
        switch (columnNumber) {
            case 1:
                grandTotal = travelReport.getGrandTotalOptional1();
                break;
            case 2:
                grandTotal = travelReport.getGrandTotalOptional2();
                break;
            case 3:
                grandTotal = travelReport.getGrandTotalOptional3();
                break;
            case 4:
                grandTotal = travelReport.getGrandTotalOptional4();
                break;
            case 5:
                grandTotal = travelReport.getGrandTotalOptional5();
                break;
            default:
                break;
        }
        return grandTotal == null ? "" : grandTotal.toString();
    }

    /**
     * Parses a duration and trip-day filter. All whitespace is removed first, and a leading or
     * embedded "∑" only sets sumBased. With a "/" both sides are parsed, one of them being the
     * dotted day part; otherwise a single form is matched. Malformed input throws a localized
     * BadRequestException, while digit runs too large for an int raise NumberFormatException.
     */
    public static OrganizationGsm parse(String input) throws BadRequestException {

        final User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        input = input.replaceAll("\\s+", "").trim();
        final OrganizationGsm f = new OrganizationGsm();

        /* SUM MODE */
        if (input.contains("\u2211")) {
            f.setSumBased(true);
            input = input.replace("\u2211", "");
        }

        // ==============================
        // MODE FORMAT
        // ==============================
        if (input.contains("/")) {

            // Slash mode needs exactly two non-trailing parts. For example "5/" splits into one
            // part and is rejected.
            final String[] parts = input.split("/");
            if (parts.length != 2) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }

            final String left = parts[0].trim();
            final String right = parts[1].trim();

            boolean leftIsDay = left.contains(".");
            boolean rightIsDay = right.contains(".");

            // Exactly one must be day
            if (leftIsDay == rightIsDay) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }

            final String durationPart = (leftIsDay ? right : left).replaceAll("\\s+", "");
            final String dayPart = (leftIsDay ? left : right).replaceAll("\\s+", "");

            // ---- Duration part ----
            if (COMP_DURATION.matcher(durationPart).matches()) {
                // The operator is what remains after removing digits, and the number is what
                // remains after removing non-digits. For example "<=12" gives op "<=" and num 12.
                f.setDurationOp(durationPart.replaceAll("[0-9]", ""));
                f.setDurationNum(Integer.parseInt(durationPart.replaceAll("[^0-9]", "")));
            } else if (RANGE_DURATION.matcher(durationPart).matches()) {
                final Matcher m = RANGE_DURATION.matcher(durationPart);
                // A fresh Matcher must run matches() before group() can be read, which is why the
                // match is repeated here.
                m.matches();
                f.setMinDuration(Integer.parseInt(m.group(1)));
                f.setMaxDuration(Integer.parseInt(m.group(2)));
            } else if (SIMPLE_NUMBER.matcher(durationPart).matches()) {
                final int d = Integer.parseInt(durationPart);
                f.setMinDuration(d);
                f.setMaxDuration(d);
            } else {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }

            // ---- Day part ----
            if (COMP_DAY.matcher(dayPart).matches()) {
                // Digits and dots are stripped to get the operator. For example ">=3." gives op
                // ">=" and num 3.
                f.setTripDayOp(dayPart.replaceAll("[0-9.]", ""));
                f.setTripDayNum(Integer.parseInt(dayPart.replaceAll("[^0-9]", "")));
            } else if (RANGE_DAY.matcher(dayPart).matches()) {
                final Matcher m = RANGE_DAY.matcher(dayPart);
                m.matches();
                f.setMinTripDay(Integer.parseInt(m.group(1)));
                f.setMaxTripDay(Integer.parseInt(m.group(2)));
            } else if (DAY_ONLY.matcher(dayPart).matches()) {
                // A single day "4." sets minTripDay and maxTripDay both to 4.
                final int d = Integer.parseInt(dayPart.replace(".", ""));
                f.setMinTripDay(d);
                f.setMaxTripDay(d);
            } else {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }

            return f;
        }

        // ==============================
        // SIMPLE MODE
        // ==============================

        // Invalid patterns
        if (input.matches("^\\..*") || input.matches("^\\d+\\s*:\\s*\\d+\\.")) {
            throw new BadRequestException(bundle.getString("invalid_range_parser"));
        }

        // Pure day
        if (DAY_ONLY.matcher(input).matches()) {
            final int d = Integer.parseInt(input.replace(".", ""));
            f.setMinTripDay(d);
            f.setMaxTripDay(d);
            return f;
        }

        // Trip day range
        if (DAY_OF_TRIP_RANGE.matcher(input).matches()) {
            final Matcher m = DAY_OF_TRIP_RANGE.matcher(input);
            m.matches();
            f.setMinTripDay(Integer.parseInt(m.group(1)));
            f.setMaxTripDay(Integer.parseInt(m.group(2)));
            return f;
        }

        // Trip day comparison
        if (COMP_DAY.matcher(input).matches()) {
            f.setTripDayOp(input.replaceAll("[0-9.]", ""));
            f.setTripDayNum(Integer.parseInt(input.replaceAll("[^0-9]", "")));
            return f;
        }

        // Duration comparison
        if (DURATION_ONLY_COMP.matcher(input).matches()) {
            // Only strict comparisons reach here. For example ">7" sets durationOp ">" and
            // durationNum 7 from the first character and the rest.
            f.setDurationOp(input.substring(0, 1));
            f.setDurationNum(Integer.parseInt(input.substring(1)));
            return f;
        }

        // Simple number -> exact duration
        if (SIMPLE_NUMBER.matcher(input).matches()) {
            // A bare number is an exact duration. For example "6" sets minDuration and maxDuration
            // to 6.
            final int d = Integer.parseInt(input);
            f.setMinDuration(d);
            f.setMaxDuration(d);
            return f;
        }

        // Duration range
        if (RANGE_NUMBER.matcher(input).matches()) {
            final Matcher m = RANGE_NUMBER.matcher(input);
            m.matches();
            // For example "3:9" sets minDuration 3 and maxDuration 9. Input that matches no form
            // falls through to the exception below.
            f.setMinDuration(Integer.parseInt(m.group(1)));
            f.setMaxDuration(Integer.parseInt(m.group(2)));
            return f;
        }

        throw new BadRequestException(bundle.getString("invalid_range_parser"));
    }

}
