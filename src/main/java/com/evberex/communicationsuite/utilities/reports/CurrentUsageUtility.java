/*
 * Supplies column metadata and SQL filter fragments for a current-usage report in three variants:
 * full, list and company. Static maps key each report column identifier to a width, format,
 * alignment, filter-trigger group, export cell type and SQL column name. The
 * setAppLevelAdjustments* methods change a ReportMetaDataEntity's attributes in place. They apply
 * those maps, hide or refresh columns based on request fields, and assign header-group ids that
 * match the lists built by createHeaderGroups*. They then localize text and tooltips through a
 * ResourceBundle. The *WhereClause methods turn the request's value filters into BETWEEN, NOT
 * BETWEEN or != conditions through getValueFilterCondition, and the inner and outer variants also
 * flag the request when a narrow day range is filtered.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.util.StringUtils.hasLength;

/**
 * Spring-managed bean. The instance methods rewrite report metadata, and the static maps and
 * filter builders can be used without an instance. getLogger comes from LoggerSupport.
 */
@Component
public class CurrentUsageUtility implements LoggerSupport {

    /**
     * SQL keywords are padded with spaces so fragments can be concatenated without extra
     * separators. WHERE opens a new clause (company filters), while AND extends a clause the
     * caller has already started.
     */
    private static final String WHERE = " WHERE ";

    //Constants
    private static final String BETWEEN = " BETWEEN ";

    private static final String NOT_BETWEEN = " NOT BETWEEN ";

    private static final String AND = " AND ";

    private static final String OR = " OR ";

    /**
     * Column keys. Each string must equal an Attribute value in the report metadata and the column
     * name in a request's ValueFilters, and it keys every map below, so renaming one changes which
     * attributes and filters it matches.
     */
    public static final String GSM_NO_CURRENT = "gsmNo";

    public static final String FIRST_NAME_CURRENT = "firstName";

    public static final String TITLE_CURRENT = "title";

    public static final String ORGANIZATION_CURRENT = "organization";

    public static final String LINE_TYPE_CURRENT = "lineType";

    public static final String PERIOD_CURRENT = "period";

    public static final String TARIFF_PACKAGES_CURRENT = "tariffPackages";

    public static final String DAY_COUNT_CURRENT = "dayCount";

    public static final String LEFT_DAY_CURRENT = "leftDay";

    public static final String OVERAGE_COST_CURRENT = "overageCost";

    public static final String DOMESTIC_INTERNET_CURRENT = "domesticInternet";

    public static final String LEFT_DOMESTIC_INTERNET_CURRENT = "leftDomesticInternet";

    public static final String EXPECT_DOMESTIC_INTERNET_CURRENT = "expectDomesticInternet";

    public static final String EXPECT_X_DOMESTIC_INTERNET_CURRENT = "expectXDomesticInternet";

    public static final String DOMESTIC_CALL_CURRENT = "domesticCall";

    public static final String LEFT_DOMESTIC_CALL_CURRENT = "leftDomesticCall";

    public static final String EXPECT_DOMESTIC_CALL_CURRENT = "expectDomesticCall";

    public static final String EXPECT_X_DOMESTIC_CALL_CURRENT = "expectXDomesticCall";

    public static final String DOMESTIC_SMS_CURRENT = "domesticSms";

    public static final String LEFT_DOMESTIC_SMS_CURRENT = "leftDomesticSms";

    public static final String EXPECT_DOMESTIC_SMS_CURRENT = "expectDomesticSms";

    public static final String EXPECT_X_DOMESTIC_SMS_CURRENT = "expectXDomesticSms";

    public static final String NOTES_CURRENT = "notes";

    public static final String USER_TYPE_CURRENT = "userType";

    public static final String LAST_DOMESTIC_SMS_CURRENT = "lastDomesticSms";

    public static final String LAST_DOMESTIC_INTERNET_CURRENT = "lastDomesticInternet";

    public static final String LAST_DOMESTIC_CALL_CURRENT = "lastDomesticCall";

    public static final String LAST_INTERNATIONAL_VOICE_CURRENT = "lastInternationalVoice";

    public static final String INTERNATIONAL_VOICE_CURRENT = "internationalVoice";

    public static final String LEFT_INTERNATIONAL_VOICE_CURRENT = "leftInternationalVoice";

    public static final String EXPECT_INTERNATIONAL_VOICE_CURRENT = "expectInternationalVoice";

    public static final String EXPECT_X_INTERNATIONAL_VOICE_CURRENT = "expectXInternationalVoice";

    public static final String END_OF_PERIOD_INT_CURRENT = "endOfPeriodInt";

    public static final String END_OF_PERIOD_VOICE_CURRENT = "endOfPeriodVoice";

    public static final String END_OF_PERIOD_INTL_CURRENT = "endOfPeriodInternational";

    public static final String END_OF_PERIOD_SMS_CURRENT = "endOfPeriodSms";

    public static final String DELTA_DAY_CURRENT = "deltaDay";

    public static final String DELTA_VOICE_CURRENT = "deltaVoice";

    public static final String DELTA_SMS_CURRENT = "deltaSms";

    public static final String DELTA_INT_CURRENT = "deltaInt";

    public static final String DELTA_INTL_CURRENT = "deltaInternational";

    public static final String JOB_ORDERS_CURRENT = "jobOrders";

    public static final String USAGE_SUMMARY_CURRENT = "usageSummary";

    public static final String TARIFF_SMS_SIZE_CURRENT = "tariffSmsSize";

    public static final String BUNDLE_SMS_SIZE_CURRENT = "bundleSmsSize";

    public static final String TARIFF_VOICE_SIZE_CURRENT = "tariffVoiceSize";

    public static final String TARIFF_INTERNET_SIZE_CURRENT = "tariffInternetSize";

    public static final String BUNDLE_INTERNET_SIZE_CURRENT = "bundleInternetSize";

    public static final String COMPANY_NAME_CURRENT = "companyName";

    public static final String BILL_PERIOD_CURRENT = "billPeriod";

    public static final String LAST_DATA_DATE_CURRENT = "lastDataDate";

    /**
     * Count columns appear only in the company variant's filter-trigger and SQL-name maps and in
     * getValueFilterCondition's numeric case list.
     */
    public static final String GSM_NO_COUNT_CURRENT = "gsmCount";

    public static final String USED_COUNT_CURRENT = "usedCount";

    public static final String UNUSED_COUNT_CURRENT = "unusedCount";

    public static final String PASSIVE_COUNT_CURRENT = "passiveCount";

    /**
     * Internet columns for current usage.
     */
    public static final List<String> CURRENT_USAGE_INTERNET_COLUMN = List.of(LEFT_DOMESTIC_INTERNET_CURRENT,
            EXPECT_DOMESTIC_INTERNET_CURRENT, EXPECT_X_DOMESTIC_INTERNET_CURRENT, DOMESTIC_INTERNET_CURRENT,
            END_OF_PERIOD_INT_CURRENT, DELTA_INT_CURRENT, LAST_DOMESTIC_INTERNET_CURRENT,
            BUNDLE_INTERNET_SIZE_CURRENT,
            TARIFF_INTERNET_SIZE_CURRENT);

    /**
     * Per-service column groups: together with the internet list above they give header groups 1
     * to 4 in setHeaderGroup and 1 to 3 in setHeaderGroupForList. A key can also sit in one of the
     * cross-cutting lists below, so one attribute can carry several groups.
     */
    public static final List<String> CURRENT_USAGE_VOICE_COLUMN = List.of(LEFT_DOMESTIC_CALL_CURRENT,
            EXPECT_DOMESTIC_CALL_CURRENT, EXPECT_X_DOMESTIC_CALL_CURRENT, DOMESTIC_CALL_CURRENT,
            END_OF_PERIOD_VOICE_CURRENT, DELTA_VOICE_CURRENT, LAST_DOMESTIC_CALL_CURRENT,
            TARIFF_VOICE_SIZE_CURRENT);

    public static final List<String> CURRENT_USAGE_SMS_COLUMN = List.of(LEFT_DOMESTIC_SMS_CURRENT,
            EXPECT_DOMESTIC_SMS_CURRENT, EXPECT_X_DOMESTIC_SMS_CURRENT, DOMESTIC_SMS_CURRENT,
            END_OF_PERIOD_SMS_CURRENT, DELTA_SMS_CURRENT, LAST_DOMESTIC_SMS_CURRENT, BUNDLE_SMS_SIZE_CURRENT,
            TARIFF_SMS_SIZE_CURRENT);

    public static final List<String> CURRENT_USAGE_INTL_COLUMN = List.of(LEFT_INTERNATIONAL_VOICE_CURRENT,
            EXPECT_INTERNATIONAL_VOICE_CURRENT, EXPECT_X_INTERNATIONAL_VOICE_CURRENT, INTERNATIONAL_VOICE_CURRENT,
            END_OF_PERIOD_INTL_CURRENT, DELTA_INTL_CURRENT, LAST_INTERNATIONAL_VOICE_CURRENT);

    /**
     * Left-usage columns: header group 8 in the full report and 5 in the list report.
     */
    public static final List<String> LEFT_USAGE_COLUMNS = List.of(LEFT_DOMESTIC_CALL_CURRENT,
            LEFT_DOMESTIC_INTERNET_CURRENT, LEFT_DOMESTIC_SMS_CURRENT, LEFT_INTERNATIONAL_VOICE_CURRENT);

    /**
     * Current-usage totals: header group 6 in the full report and 4 in the list report.
     */
    public static final List<String> CURRENT_USAGE_COLUMNS = List.of(DOMESTIC_INTERNET_CURRENT,
            DOMESTIC_CALL_CURRENT, DOMESTIC_SMS_CURRENT, INTERNATIONAL_VOICE_CURRENT);

    /**
     * Delta columns: header group 7, used only in the full report.
     */
    public static final List<String> DELTA_USAGE_COLUMNS = List.of(DELTA_INT_CURRENT, DELTA_VOICE_CURRENT,
            DELTA_SMS_CURRENT, DELTA_INTL_CURRENT);

    /**
     * Exceedance group 9 holds both the end-of-period expectations and the expect-X-day forecasts
     * for all four services.
     */
    public static final List<String> EXCEEDANCE_COLUMNS = List.of(EXPECT_DOMESTIC_INTERNET_CURRENT,
            EXPECT_DOMESTIC_CALL_CURRENT, EXPECT_DOMESTIC_SMS_CURRENT, EXPECT_INTERNATIONAL_VOICE_CURRENT,
            EXPECT_X_DOMESTIC_CALL_CURRENT, EXPECT_X_INTERNATIONAL_VOICE_CURRENT, EXPECT_X_DOMESTIC_INTERNET_CURRENT,
            EXPECT_X_DOMESTIC_SMS_CURRENT);

    /**
     * End-of-period columns: header group 10 in the full report.
     */
    public static final List<String> END_OF_PERIOD_COLUMN = List.of(END_OF_PERIOD_INT_CURRENT,
            END_OF_PERIOD_SMS_CURRENT, END_OF_PERIOD_VOICE_CURRENT, END_OF_PERIOD_INTL_CURRENT);

    /**
     * Widths are applied by setReportColumnWidth only to attributes that have no width yet. Keys
     * missing here, such as period or the delta columns, keep whatever width they had.
     * Map.ofEntries rejects duplicate keys, so adding a key that is already present makes class
     * initialization fail.
     */
    public static final Map<String, Integer> CURRENT_USAGE_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(GSM_NO_CURRENT, 120),
            Map.entry(FIRST_NAME_CURRENT, 200),
            Map.entry(TITLE_CURRENT, 170),
            Map.entry(NOTES_CURRENT, 300),
            Map.entry(ORGANIZATION_CURRENT, 150),
            Map.entry(LINE_TYPE_CURRENT, 120),
            Map.entry(DOMESTIC_INTERNET_CURRENT, 130),
            Map.entry(TARIFF_PACKAGES_CURRENT, 400),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, 100),
            Map.entry(EXPECT_DOMESTIC_INTERNET_CURRENT, 130),
            Map.entry(EXPECT_X_DOMESTIC_INTERNET_CURRENT, 130),
            Map.entry(DOMESTIC_CALL_CURRENT, 100),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, 100),
            Map.entry(EXPECT_DOMESTIC_CALL_CURRENT, 130),
            Map.entry(EXPECT_X_DOMESTIC_CALL_CURRENT, 130),
            Map.entry(DOMESTIC_SMS_CURRENT, 100),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, 100),
            Map.entry(EXPECT_DOMESTIC_SMS_CURRENT, 130),
            Map.entry(EXPECT_X_DOMESTIC_SMS_CURRENT, 130),
            Map.entry(EXPECT_INTERNATIONAL_VOICE_CURRENT, 130),
            Map.entry(EXPECT_X_INTERNATIONAL_VOICE_CURRENT, 130),
            Map.entry(LAST_DOMESTIC_SMS_CURRENT, 240),
            Map.entry(LAST_DOMESTIC_CALL_CURRENT, 240),
            Map.entry(LAST_INTERNATIONAL_VOICE_CURRENT, 240),
            Map.entry(LAST_DOMESTIC_INTERNET_CURRENT, 240),
            Map.entry(END_OF_PERIOD_INT_CURRENT, 140),
            Map.entry(END_OF_PERIOD_INTL_CURRENT, 140),
            Map.entry(JOB_ORDERS_CURRENT, 300),
            Map.entry(USAGE_SUMMARY_CURRENT, 450)
    );

    /**
     * Widths for the list variant: a subset of the full map with the same values, limited to the
     * columns that the list layout uses.
     */
    public static final Map<String, Integer> CURRENT_USAGE_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(GSM_NO_CURRENT, 120),
            Map.entry(FIRST_NAME_CURRENT, 200),
            Map.entry(TITLE_CURRENT, 170),
            Map.entry(NOTES_CURRENT, 300),
            Map.entry(ORGANIZATION_CURRENT, 150),
            Map.entry(LINE_TYPE_CURRENT, 120),
            Map.entry(DOMESTIC_INTERNET_CURRENT, 130),
            Map.entry(TARIFF_PACKAGES_CURRENT, 400),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, 100),
            Map.entry(DOMESTIC_CALL_CURRENT, 100),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, 100),
            Map.entry(DOMESTIC_SMS_CURRENT, 100),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, 100),
            Map.entry(JOB_ORDERS_CURRENT, 300),
            Map.entry(USAGE_SUMMARY_CURRENT, 450)
    );

    /**
     * Widths for the company variant. Only four columns get one; the count columns other than
     * usedCount keep their stored width.
     */
    public static final Map<String, Integer> CURRENT_USAGE_COMPANY_LIST_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(COMPANY_NAME_CURRENT, 150),
            Map.entry(BILL_PERIOD_CURRENT, 120),
            Map.entry(LAST_DATA_DATE_CURRENT, 125),
            Map.entry(USED_COUNT_CURRENT, 95)
    );

    /**
     * Columns set to visibility code 3 when the request status is 0. Besides the domestic keys,
     * the list also holds expectXInternationalVoice.
     */
    public static final List<String> DOMESTIC_COLUMNS = List.of(DOMESTIC_INTERNET_CURRENT,
            LEFT_DOMESTIC_INTERNET_CURRENT, EXPECT_DOMESTIC_INTERNET_CURRENT, DOMESTIC_CALL_CURRENT,
            LEFT_DOMESTIC_CALL_CURRENT, EXPECT_DOMESTIC_CALL_CURRENT, DOMESTIC_SMS_CURRENT,
            LEFT_DOMESTIC_SMS_CURRENT, EXPECT_DOMESTIC_SMS_CURRENT, EXPECT_X_DOMESTIC_CALL_CURRENT,
            EXPECT_X_DOMESTIC_INTERNET_CURRENT, EXPECT_X_DOMESTIC_SMS_CURRENT, EXPECT_X_INTERNATIONAL_VOICE_CURRENT);

    /**
     * Expect-X-day forecast columns. Without a forecast window they are dropped from the outer
     * value filters and set to visibility code 3.
     */
    public static final List<String> EXPECT_X_DAY_CURRENT_USAGE = List.of(EXPECT_X_DOMESTIC_CALL_CURRENT,
            EXPECT_X_DOMESTIC_INTERNET_CURRENT, EXPECT_X_DOMESTIC_SMS_CURRENT, EXPECT_X_INTERNATIONAL_VOICE_CURRENT);

    /**
     * Last-usage columns: header group 5 in the full report. Their value filter is cleared in
     * setAppLevelAdjustments, and they trigger the usage-values filter instead.
     */
    public static final List<String> LAST_USAGES_COLUMNS = List.of(LAST_INTERNATIONAL_VOICE_CURRENT,
            LAST_DOMESTIC_CALL_CURRENT, LAST_DOMESTIC_INTERNET_CURRENT, LAST_DOMESTIC_SMS_CURRENT);


    /**
     * Format and alignment values written into Attribute.format and Attribute.align by
     * setReportColumnFormat and setReportColumnAlign.
     */
    public static final String FORMAT_STRING_VALUE = "string";

    public static final String ALIGN_LEFT_VALUE = "left";

    public static final String ALIGN_RIGHT_VALUE = "right";

    public static final String FORMAT_DATA_VALUE = "data";

    /**
     * Date format used only by the company variant, for the last data date column.
     */
    public static final String FORMAT_DATE_VALUE = "defaultDate";

    /**
     * Mapping for report column format
     */
    public static final Map<String, String> CURRENT_USAGE_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(GSM_NO_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(FIRST_NAME_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(PERIOD_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(TITLE_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(NOTES_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(ORGANIZATION_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(TARIFF_PACKAGES_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LINE_TYPE_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LAST_INTERNATIONAL_VOICE_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LAST_DOMESTIC_SMS_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LAST_DOMESTIC_INTERNET_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LAST_DOMESTIC_CALL_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(USER_TYPE_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(EXPECT_DOMESTIC_INTERNET_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(DOMESTIC_INTERNET_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(END_OF_PERIOD_INT_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(DELTA_INT_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(TARIFF_INTERNET_SIZE_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(BUNDLE_INTERNET_SIZE_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(JOB_ORDERS_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(USAGE_SUMMARY_CURRENT, FORMAT_STRING_VALUE)
    );

    /**
     * Formats for the list variant. Only the two internet usage columns get the data format; the
     * other numeric columns get no format entry here.
     */
    public static final Map<String, String> CURRENT_USAGE_LIST_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(GSM_NO_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(FIRST_NAME_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(TITLE_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(NOTES_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(ORGANIZATION_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(TARIFF_PACKAGES_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(DOMESTIC_INTERNET_CURRENT, FORMAT_DATA_VALUE),
            Map.entry(JOB_ORDERS_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LINE_TYPE_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(USAGE_SUMMARY_CURRENT, FORMAT_STRING_VALUE)
    );

    /**
     * Company formats: names and bill period as strings, the last data date with the default date
     * format.
     */
    public static final Map<String, String> CURRENT_USAGE_COMPANY_LIST_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(COMPANY_NAME_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(BILL_PERIOD_CURRENT, FORMAT_STRING_VALUE),
            Map.entry(LAST_DATA_DATE_CURRENT, FORMAT_DATE_VALUE)
    );

    /**
     * Company alignments: all three text columns align left, and the count columns get no entry.
     */
    public static final Map<String, String> CURRENT_USAGE_COMPANY_LIST_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(COMPANY_NAME_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(BILL_PERIOD_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(LAST_DATA_DATE_CURRENT, ALIGN_LEFT_VALUE)
    );

    /**
     * Mapping for report column align
     */
    public static final Map<String, String> CURRENT_USAGE_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(GSM_NO_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(FIRST_NAME_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(PERIOD_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(TITLE_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(NOTES_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(ORGANIZATION_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(TARIFF_PACKAGES_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(LINE_TYPE_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(LAST_INTERNATIONAL_VOICE_CURRENT, ALIGN_RIGHT_VALUE),
            Map.entry(LAST_DOMESTIC_SMS_CURRENT, ALIGN_RIGHT_VALUE),
            Map.entry(LAST_DOMESTIC_INTERNET_CURRENT, ALIGN_RIGHT_VALUE),
            Map.entry(LAST_DOMESTIC_CALL_CURRENT, ALIGN_RIGHT_VALUE),
            Map.entry(JOB_ORDERS_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(USER_TYPE_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(USAGE_SUMMARY_CURRENT, ALIGN_LEFT_VALUE)
    );
    /**
     * List alignments: text columns only. Numeric columns get no entry and keep whatever alignment
     * the metadata holds.
     */
    public static final Map<String, String> CURRENT_USAGE_LIST_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(GSM_NO_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(FIRST_NAME_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(TITLE_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(NOTES_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(ORGANIZATION_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(TARIFF_PACKAGES_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(JOB_ORDERS_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(LINE_TYPE_CURRENT, ALIGN_LEFT_VALUE),
            Map.entry(USAGE_SUMMARY_CURRENT, ALIGN_LEFT_VALUE)
    );

    /**
     * Filter-trigger names stored in Attribute.filter by setColumnFilterTriggers. Several columns
     * share one trigger, e.g. firstName uses the organization trigger and lineType uses gsm-line.
     */
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String GSM_NO_FILTER_COLUMN_VALUE = "gsm-line";
    public static final String PERSONAL_FILTER_COLUMN_VALUE = "personal-info";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String TARIFF_PACKAGES_COLUMN_VALUE = "tariff-packages";
    public static final String USAGE_VALUES_FILTER_COLUMN_VALUE = "usage-values";

    /**
     * Filter triggers for the full report. setColumnFilterTriggers checks this map first, so its
     * entries win over the list and company maps for any shared key.
     */
    public static final Map<String, String> CURRENT_USAGE_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(ORGANIZATION_CURRENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(GSM_NO_CURRENT, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(FIRST_NAME_CURRENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(TITLE_CURRENT, PERSONAL_FILTER_COLUMN_VALUE),
            Map.entry(LINE_TYPE_CURRENT, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(DAY_COUNT_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DAY_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_INTERNET_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_DOMESTIC_INTERNET_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_CALL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_DOMESTIC_CALL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_DOMESTIC_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TARIFF_PACKAGES_CURRENT, TARIFF_PACKAGES_COLUMN_VALUE),
            Map.entry(USER_TYPE_CURRENT, PERSONAL_FILTER_COLUMN_VALUE),
            Map.entry(INTERNATIONAL_VOICE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_INTERNATIONAL_VOICE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_INTERNATIONAL_VOICE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LAST_DOMESTIC_INTERNET_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(LAST_DOMESTIC_SMS_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(LAST_DOMESTIC_CALL_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(LAST_INTERNATIONAL_VOICE_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(END_OF_PERIOD_SMS_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(END_OF_PERIOD_VOICE_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(END_OF_PERIOD_INTL_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(END_OF_PERIOD_INT_CURRENT, USAGE_VALUES_FILTER_COLUMN_VALUE),
            Map.entry(DELTA_DAY_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DELTA_INT_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DELTA_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DELTA_VOICE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DELTA_INTL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_X_DOMESTIC_INTERNET_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_X_DOMESTIC_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_X_DOMESTIC_CALL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(EXPECT_X_INTERNATIONAL_VOICE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(BUNDLE_SMS_SIZE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TARIFF_SMS_SIZE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TARIFF_VOICE_SIZE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(BUNDLE_INTERNET_SIZE_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TARIFF_INTERNET_SIZE_CURRENT, VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Filter triggers for the list variant. Every key here also appears in the full map above with
     * the same trigger.
     */
    public static final Map<String, String> CURRENT_USAGE_LIST_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(ORGANIZATION_CURRENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(GSM_NO_CURRENT, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(FIRST_NAME_CURRENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(TITLE_CURRENT, PERSONAL_FILTER_COLUMN_VALUE),
            Map.entry(LINE_TYPE_CURRENT, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_INTERNET_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_CALL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(TARIFF_PACKAGES_CURRENT, TARIFF_PACKAGES_COLUMN_VALUE)
    );

    /**
     * Company filter triggers. companyName and the count columns exist only here, while leftDay
     * has the same value-filters trigger as in the full map.
     */
    public static final Map<String, String> CURRENT_USAGE_COMPANY_LIST_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(COMPANY_NAME_CURRENT, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(LEFT_DAY_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(GSM_NO_COUNT_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(USED_COUNT_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(UNUSED_COUNT_CURRENT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(PASSIVE_COUNT_CURRENT, VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Returns a new mutable HashMap on each call, so a caller can add or replace entries without
     * affecting other exports. Columns not listed, such as names and the last-usage text, get no
     * cell type. deltaSms and the day-count columns are INTEGER, and the other usage values are
     * FLOAT.
     */
    public static Map<String, ExportCellFormatEnums> getCurrentUsageExcelFormat(CurrentUsageReportRequest request) {
        Map<String, ExportCellFormatEnums> exportCellFormatEnumsMap;
        exportCellFormatEnumsMap = new HashMap<>(Map.ofEntries(
                Map.entry(GSM_NO_CURRENT, ExportCellFormatEnums.INTEGER),
                Map.entry(DOMESTIC_INTERNET_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_DOMESTIC_INTERNET_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DOMESTIC_CALL_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(LEFT_DOMESTIC_CALL_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_DOMESTIC_CALL_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DOMESTIC_SMS_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(LEFT_DOMESTIC_SMS_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_DOMESTIC_SMS_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DAY_COUNT_CURRENT, ExportCellFormatEnums.INTEGER),
                Map.entry(LEFT_DAY_CURRENT, ExportCellFormatEnums.INTEGER),
                Map.entry(INTERNATIONAL_VOICE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(LEFT_INTERNATIONAL_VOICE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_INTERNATIONAL_VOICE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DELTA_DAY_CURRENT, ExportCellFormatEnums.INTEGER),
                Map.entry(DELTA_VOICE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DELTA_INT_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DELTA_INTL_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(DELTA_SMS_CURRENT, ExportCellFormatEnums.INTEGER),
                Map.entry(END_OF_PERIOD_SMS_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(END_OF_PERIOD_VOICE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(END_OF_PERIOD_INT_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(END_OF_PERIOD_INTL_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_X_DOMESTIC_INTERNET_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_X_DOMESTIC_SMS_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_X_DOMESTIC_CALL_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(EXPECT_X_INTERNATIONAL_VOICE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(BUNDLE_INTERNET_SIZE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(TARIFF_SMS_SIZE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(TARIFF_VOICE_SIZE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(BUNDLE_SMS_SIZE_CURRENT, ExportCellFormatEnums.FLOAT),
                Map.entry(TARIFF_INTERNET_SIZE_CURRENT, ExportCellFormatEnums.FLOAT)));
        return exportCellFormatEnumsMap;
    }


    /**
     * SQL names for value filters appended by innerUnitMinMaxValueFilterWhereClause. The same key
     * maps to a different name than in the outer map, e.g. domesticCall is TOTALUSAGEVOICE here
     * and DOMESTICCALL there, so a filter must be built with the map of the query level it joins.
     */
    public static final Map<String, String> INNER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.ofEntries(
            Map.entry(LEFT_DAY_CURRENT, " LEFTDAY "),
            Map.entry(OVERAGE_COST_CURRENT, " OVERAGECOST "),
            Map.entry(DOMESTIC_CALL_CURRENT, " TOTALUSAGEVOICE "),
            Map.entry(DOMESTIC_SMS_CURRENT, " TOTALUSAGESMS "),
            Map.entry(DOMESTIC_INTERNET_CURRENT, " TOTALUSAGEINT "),
            Map.entry(INTERNATIONAL_VOICE_CURRENT, " TOTALUSAGEINTL "),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, " LEFTVOICE "),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, " LEFTSMS "),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, " LEFTINT "),
            Map.entry(LEFT_INTERNATIONAL_VOICE_CURRENT, " LEFTINTL "),
            Map.entry(DELTA_SMS_CURRENT, " DELTASMS "),
            Map.entry(DELTA_INT_CURRENT, " DELTAINT "),
            Map.entry(DELTA_INTL_CURRENT, " DELTAINTL "),
            Map.entry(DELTA_VOICE_CURRENT, " DELTAVOICE "),
            Map.entry(DELTA_DAY_CURRENT, " DELTADAY "),
            Map.entry(BUNDLE_INTERNET_SIZE_CURRENT, " BUNDLEINTSIZE "),
            Map.entry(TARIFF_INTERNET_SIZE_CURRENT, " INTSIZE "),
            Map.entry(TARIFF_VOICE_SIZE_CURRENT, " VOICESIZE "),
            Map.entry(BUNDLE_SMS_SIZE_CURRENT, " BUNDLESMSSIZE "),
            Map.entry(TARIFF_SMS_SIZE_CURRENT, " SMSSIZE ")
    );

    /**
     * SQL names for the list variant, covering only the used and left totals for voice, SMS and
     * internet.
     */
    public static final Map<String, String> LIST_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.ofEntries(
            Map.entry(DOMESTIC_CALL_CURRENT, " TOTALUSAGEVOICE "),
            Map.entry(DOMESTIC_SMS_CURRENT, " TOTALUSAGESMS "),
            Map.entry(DOMESTIC_INTERNET_CURRENT, " TOTALUSAGEINT "),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, " LEFTVOICE "),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, " LEFTSMS "),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, " LEFTINT ")
    );

    /**
     * SQL names for the company variant's count and left-day filters. They are appended after a
     * WHERE that this utility writes itself.
     */
    public static final Map<String, String> COMPANY_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.ofEntries(
            Map.entry(GSM_NO_COUNT_CURRENT, " GSMCOUNT "),
            Map.entry(LEFT_DAY_CURRENT, " LEFTDAY "),
            Map.entry(USED_COUNT_CURRENT, " USEDCOUNT "),
            Map.entry(UNUSED_COUNT_CURRENT, " UNUSEDCOUNT "),
            Map.entry(PASSIVE_COUNT_CURRENT, " PASSIVECOUNT ")
    );

    /**
     * SQL names for outer-level value filters. This map also covers the derived expect, expect-X,
     * end-of-period and dayCount columns that the inner map lacks.
     */
    public static final Map<String, String> OUTER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.ofEntries(
            Map.entry(DAY_COUNT_CURRENT, " DAYCOUNT "),
            Map.entry(EXPECT_DOMESTIC_CALL_CURRENT, " EXPECTDOMESTICCALL "),
            Map.entry(EXPECT_DOMESTIC_SMS_CURRENT, " EXPECTDOMESTICSMS "),
            Map.entry(EXPECT_DOMESTIC_INTERNET_CURRENT, " EXPECTDOMESTICINTERNET "),
            Map.entry(EXPECT_INTERNATIONAL_VOICE_CURRENT, " EXPECTINTERNATIONALVOICE "),
            Map.entry(EXPECT_X_DOMESTIC_CALL_CURRENT, " EXPECTXDOMESTICCALL "),
            Map.entry(EXPECT_X_DOMESTIC_SMS_CURRENT, " EXPECTXDOMESTICSMS "),
            Map.entry(EXPECT_X_DOMESTIC_INTERNET_CURRENT, " EXPECTXDOMESTICINTERNET "),
            Map.entry(EXPECT_X_INTERNATIONAL_VOICE_CURRENT, " EXPECTXINTERNATIONALVOICE "),
            Map.entry(END_OF_PERIOD_SMS_CURRENT, " ENDOFSMS "),
            Map.entry(END_OF_PERIOD_INTL_CURRENT, " ENDOFINTL "),
            Map.entry(END_OF_PERIOD_VOICE_CURRENT, " ENDOFVOICE "),
            Map.entry(END_OF_PERIOD_INT_CURRENT, " ENDOFINT "),
            Map.entry(LEFT_DAY_CURRENT, " LEFTDAY "),
            Map.entry(DOMESTIC_CALL_CURRENT, " DOMESTICCALL "),
            Map.entry(DOMESTIC_SMS_CURRENT, " DOMESTICSMS "),
            Map.entry(DOMESTIC_INTERNET_CURRENT, " DOMESTICINTERNET "),
            Map.entry(INTERNATIONAL_VOICE_CURRENT, " INTERNATIONALVOICE "),
            Map.entry(LEFT_DOMESTIC_CALL_CURRENT, " LEFTDOMESTICCALL "),
            Map.entry(LEFT_DOMESTIC_SMS_CURRENT, " LEFTDOMESTICSMS "),
            Map.entry(LEFT_DOMESTIC_INTERNET_CURRENT, " LEFTDOMESTICINTERNET "),
            Map.entry(LEFT_INTERNATIONAL_VOICE_CURRENT, " LEFTINTERNATIONALVOICE "),
            Map.entry(DELTA_SMS_CURRENT, " DELTASMS "),
            Map.entry(DELTA_INT_CURRENT, " DELTAINT "),
            Map.entry(DELTA_INTL_CURRENT, " DELTAINTL "),
            Map.entry(DELTA_VOICE_CURRENT, " DELTAVOICE "),
            Map.entry(DELTA_DAY_CURRENT, " DELTADAY "),
            Map.entry(BUNDLE_INTERNET_SIZE_CURRENT, " BUNDLEINTSIZE "),
            Map.entry(TARIFF_INTERNET_SIZE_CURRENT, " INTSIZE "),
            Map.entry(TARIFF_VOICE_SIZE_CURRENT, " VOICESIZE "),
            Map.entry(BUNDLE_SMS_SIZE_CURRENT, " BUNDLESMSSIZE "),
            Map.entry(TARIFF_SMS_SIZE_CURRENT, " SMSSIZE ")
    );

    /**
     * Fills widths only where the attribute's width is null, so widths already stored in the
     * metadata survive. Attributes whose value is not a key in customWidth are untouched.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Unlike the width setter, this one overwrites any existing format for every attribute whose
     * value is a key in customFormat.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customFormat) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customFormat.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(customFormat.get(attribute.getValue())));
    }



    /**
     * Overwrites alignment for each matching attribute. Attributes whose value is not a key keep
     * their current alignment.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlignment.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    /**
     * Looks up each attribute in the three trigger maps in a fixed order: full, then list, then
     * company. The first map holding the key supplies Attribute.filter, and attributes found in
     * none keep their current filter.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (CURRENT_USAGE_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CURRENT_USAGE_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CURRENT_USAGE_LIST_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CURRENT_USAGE_LIST_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CURRENT_USAGE_COMPANY_LIST_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CURRENT_USAGE_COMPANY_LIST_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * Builds the outer-level filter fragment. When a dayCount filter is narrow, it also sets the
     * request's singleLeftDayFilter flag as a side effect, so call it before anything that reads
     * that flag.
     */
    public static StringBuilder outerUnitMinMaxValueFilterWhereClause(CurrentUsageReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters;
        // Without a forecast window the expect-X-day columns are left out of the filter condition.
        if (isNull(request.getForecastWindow())) {
            // A copy is made because Map.ofEntries maps are immutable, and calling remove on the
            // shared constant would throw UnsupportedOperationException.
            Map<String, String> filteredMap = new HashMap<>(OUTER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP );
            EXPECT_X_DAY_CURRENT_USAGE.forEach(filteredMap::remove);
            valueFilters = ReportUtility.getValidValueFilters(request, filteredMap);
        } else {
            valueFilters = ReportUtility.getValidValueFilters(request, OUTER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP );
        }
        if (!valueFilters.isEmpty()) {
            // A dayCount filter counts as narrow when max equals min or when max is non-empty and
            // below 6. For example, min "3" with max "3" sets the flag, and so does min "0" with
            // max "5"; min "0" with max "10" leaves it unchanged.
            if (valueFilters.stream().anyMatch(v -> v.getColumn().equals(DAY_COUNT_CURRENT)
                    && (v.getMax().equals(v.getMin()) || (hasLength(v.getMax()) && Double.parseDouble(v.getMax()) < 6.0)))) {
                request.setSingleLeftDayFilter(true);
            }
            // The fragment opens with AND because it is appended to a WHERE clause that the caller
            // already wrote.
            whereClause.append(AND);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                // Conditions after the first are joined with AND, so every filter must hold for a
                // row to match.
                if (i > 0) {
                    whereClause.append(AND);
                }
                // SQL names come from the full outer map. With no forecast window, the reduced map
                // only changes which filters getValidValueFilters returns.
                whereClause.append(getValueFilterCondition(valueFilter, OUTER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP));
            }
        }
        // When no filter applies, the builder is empty, so the caller can append it
        // unconditionally.
        return whereClause;
    }

    /**
     * Builds the list variant's filter fragment. It behaves like the outer builder, but it has no
     * day-range flag and no forecast-window handling.
     */
    public static StringBuilder listUnitMinMaxValueFilterWhereClause(CurrentUsageReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, LIST_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(AND);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter, LIST_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP));
            }
        }
        return whereClause;
    }

    /**
     * The company fragment starts with WHERE rather than AND, so it must be appended to a query
     * that has no WHERE clause yet.
     */
    public static StringBuilder companyUnitMinMaxValueFilterWhereClause(CurrentUsageReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, COMPANY_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter, COMPANY_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP));
            }
        }
        return whereClause;
    }

    /**
     * Builds the inner-level filter fragment. It also sets singleLeftDayFilter on the request,
     * here keyed on leftDay rather than dayCount.
     */
    public static StringBuilder innerUnitMinMaxValueFilterWhereClause(CurrentUsageReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, INNER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP);
        if (!valueFilters.isEmpty()) {
            // This uses the same narrow-range test as the outer builder: equal bounds, or a
            // non-empty max below 6. For example, a leftDay filter of 0 to 2 sets the flag.
            if (valueFilters.stream().anyMatch(v -> v.getColumn().equals(LEFT_DAY_CURRENT)
                    && (v.getMax().equals(v.getMin()) || (hasLength(v.getMax()) && Double.parseDouble(v.getMax()) < 6.0)))) {
                request.setSingleLeftDayFilter(true);
            }
            whereClause.append(AND);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter, INNER_CURRENT_USAGE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP));
            }
        }
        return whereClause;
    }

    /**
     * Converts a value entered in the given unit to megabytes and formats it with floatingPoint
     * digits through Formatter. Commas are then removed from the formatted text, so the result
     * contains none.
     */
    public static String readableInternetSizeForMbDefaultValueFilter(Double data, String dataUnit, Integer floatingPoint) {
        // With no unit, the value is formatted as given, the same as for MB or any other
        // unrecognised unit.
        if (dataUnit == null) {
            return Formatter.getFormatter(floatingPoint).format(data).replace(",", "");
        }

        switch (dataUnit) {
            // KB is divided by 1024, e.g. 2048 KB becomes 2 MB before formatting.
            case "KB" -> {
                data = data / 1024D;
                return Formatter.getFormatter(floatingPoint).format(data).replace(",", "");
            }
            // GB is multiplied by 1024, e.g. 1.5 GB becomes 1536 MB before formatting.
            case "GB" -> {
                data = data * 1024D;
                return Formatter.getFormatter(floatingPoint).format(data).replace(",", "");
            }
            default -> {
                return Formatter.getFormatter(floatingPoint).format(data).replace(",", "");
            }
        }
    }


    /**
     * Turns one value filter into a SQL condition. The column name comes from the given map, and
     * the bounds are normalized through numericLiteral.
     */
    public static String getValueFilterCondition(ValueFilters valueFilter, Map<String, String> columns) {

        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        // This is null when the column is not a key of the given map, and it is placed into the
        // condition as-is.
        String sqlColumnName = columns.get(column);

        // Only the listed numeric column keys produce a condition. Text keys such as gsmNo or
        // title fall to the default case.
        switch (column) {
            case DAY_COUNT_CURRENT, LEFT_DAY_CURRENT, OVERAGE_COST_CURRENT,
                    DOMESTIC_INTERNET_CURRENT, LEFT_DOMESTIC_INTERNET_CURRENT, EXPECT_DOMESTIC_INTERNET_CURRENT,
                    DOMESTIC_CALL_CURRENT, LEFT_DOMESTIC_CALL_CURRENT, EXPECT_DOMESTIC_CALL_CURRENT,
                    DOMESTIC_SMS_CURRENT, LEFT_DOMESTIC_SMS_CURRENT, LEFT_INTERNATIONAL_VOICE_CURRENT,
                    EXPECT_DOMESTIC_SMS_CURRENT, INTERNATIONAL_VOICE_CURRENT, EXPECT_INTERNATIONAL_VOICE_CURRENT,
                    LAST_INTERNATIONAL_VOICE_CURRENT, DELTA_INT_CURRENT, DELTA_DAY_CURRENT,
                    DELTA_INTL_CURRENT, DELTA_SMS_CURRENT, DELTA_VOICE_CURRENT, END_OF_PERIOD_SMS_CURRENT,
                    END_OF_PERIOD_INT_CURRENT, END_OF_PERIOD_INTL_CURRENT, END_OF_PERIOD_VOICE_CURRENT,
                    EXPECT_X_DOMESTIC_CALL_CURRENT, EXPECT_X_DOMESTIC_SMS_CURRENT, EXPECT_X_INTERNATIONAL_VOICE_CURRENT,
                    EXPECT_X_DOMESTIC_INTERNET_CURRENT, BUNDLE_INTERNET_SIZE_CURRENT, TARIFF_INTERNET_SIZE_CURRENT, TARIFF_VOICE_SIZE_CURRENT,
                    BUNDLE_SMS_SIZE_CURRENT, TARIFF_SMS_SIZE_CURRENT,
                    GSM_NO_COUNT_CURRENT, USED_COUNT_CURRENT, UNUSED_COUNT_CURRENT, PASSIVE_COUNT_CURRENT -> {
                // Inclusive range, e.g. domesticCall with bounds " 10 " and "20.5" in the list map
                // yields TOTALUSAGEVOICE BETWEEN 10 AND 20.5, with extra spaces from the padded
                // parts.
                if (!valueFilter.isNotPattern()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, numericLiteral(min), AND, numericLiteral(max));
                } else {
                    // An empty max with the not-pattern flag means exclude a single value. This
                    // check runs before numericLiteral(max), which would throw
                    // NumberFormatException on empty text.
                    if (valueFilter.getMax().equals("")) {
                        return String.format("%s %s %s", sqlColumnName, " != ", numericLiteral(min));
                    }
                    // Excluded range, e.g. deltaDay from 1 to 3 yields DELTADAY NOT BETWEEN 1 AND
                    // 3.
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, numericLiteral(min), AND, numericLiteral(max));

                }
            }
            // An empty string lets callers append the result without adding any condition text.
            default -> {
                return "";
            }
        }
    }

    /**
     * Only text that BigDecimal can parse reaches the SQL, since anything else throws
     * NumberFormatException. toPlainString also avoids exponent form, e.g. "1E+3" becomes "1000"
     * and " 7.50 " becomes "7.50".
     */
    private static String numericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Header groups for current usage report
     *
     * @return headerGroups
     */
    public List<Map<String, Object>> createHeaderGroups() {
        // The locale comes from the user in the current ContextManager context, so this needs an
        // active context with a user.
        User user = ContextManager.get().getUser();
        // getString throws MissingResourceException for a missing key, and nothing here catches
        // it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Map<String, Object>> headerGroups = new ArrayList<>();
        // The value ids 1 to 10 must match the numbers that setHeaderGroup stores on attributes,
        // and the list order is the display order of the groups.
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_internet"),
                "value", 1));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_voice"),
                "value", 2));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_sms"),
                "value", 3));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_international"),
                "value", 4));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_last_usage"),
                "value", 5));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_current_usage"),
                "value", 6));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_delta_usage"),
                "value", 7));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_left_usage"),
                "value", 8));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_exceedance"),
                "value", 9));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_end_of_period"),
                "value", 10));
        return headerGroups;
    }

    /**
     * Header groups for current usage list
     *
     * @return headerGroups
     */
    public List<Map<String, Object>> createHeaderGroupsForList() {
        // Same context and locale requirements as createHeaderGroups.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Ids 1 to 5 here match setHeaderGroupForList: the numbers are reused for different groups
        // than in the full report, e.g. 4 is current usage here but international there.
        List<Map<String, Object>> headerGroups = new ArrayList<>();
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_internet"),
                "value", 1));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_voice"),
                "value", 2));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_sms"),
                "value", 3));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_current_usage"),
                "value", 4));
        headerGroups.add(Map.of(
                "text", bundle.getString("header_groups_header_left_usage"),
                "value", 5));
        return headerGroups;
    }

    /**
     * Sets header group on attribute
     *
     * @param reportMetaDataEntity reportMetaDataEntity
     */
    private void setHeaderGroup(ReportMetaDataEntity reportMetaDataEntity) {

        // Each test is separate, with no else, so one attribute can gain several groups. For
        // example, leftDomesticInternet gets 1 and 8, and expectXDomesticInternet gets 1 and 9.
        reportMetaDataEntity.getAttributes().forEach(
                attribute -> {
                    if (CURRENT_USAGE_INTERNET_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 1);
                    }

                    if (CURRENT_USAGE_VOICE_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 2);
                    }

                    if (CURRENT_USAGE_SMS_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 3);
                    }

                    if (CURRENT_USAGE_INTL_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 4);
                    }

                    if (LAST_USAGES_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 5);
                    }

                    if (CURRENT_USAGE_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 6);
                    }

                    if (DELTA_USAGE_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 7);
                    }

                    if (LEFT_USAGE_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 8);
                    }

                    if (EXCEEDANCE_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 9);
                    }

                    if (END_OF_PERIOD_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 10);
                    }
                }
        );
    }

    /**
     * Sets header group on attribute for the list report
     *
     * @param reportMetaDataEntity reportMetaDataEntity
     */
    private void setHeaderGroupForList(ReportMetaDataEntity reportMetaDataEntity) {

        // The list variant checks only five groups. The same leftDomesticInternet attribute gets 1
        // and 5 here.
        reportMetaDataEntity.getAttributes().forEach(
                attribute -> {
                    if (CURRENT_USAGE_INTERNET_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 1);
                    }

                    if (CURRENT_USAGE_VOICE_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 2);
                    }

                    if (CURRENT_USAGE_SMS_COLUMN.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 3);
                    }

                    if (CURRENT_USAGE_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 4);
                    }

                    if (LEFT_USAGE_COLUMNS.contains(attribute.getValue())) {
                        addHeaderGroup(attribute, 5);
                    }
                }
        );
    }

    /**
     * Adds header group to attribute
     *
     * @param attribute   attribute
     * @param headerGroup headerGroup
     */
    private void addHeaderGroup(Attribute attribute, int headerGroup) {
        // The list is created on first use and stored back on the attribute, so later calls add to
        // that same list.
        List<Integer> headerGroups = attribute.getHeaderGroups();
        if (headerGroups == null) {
            headerGroups = new ArrayList<>();
            attribute.setHeaderGroups(headerGroups);
        }
        // Duplicates are skipped, so running the group assignment twice on the same metadata
        // leaves each list unchanged.
        if (!headerGroups.contains(headerGroup)) {
            headerGroups.add(headerGroup);
        }
    }

    /**
     * Prepares full-report metadata in place. Static maps are applied first, then
     * request-dependent visibility and refresh flags, then request-specific headers, header groups
     * and, last, localization of every attribute's text and tooltip.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CurrentUsageReportRequest request) {
        // These three setters use the full-report maps. Format and alignment overwrite existing
        // values, but width only fills in missing ones.
        setReportColumnAlign(reportMetaDataEntity, CURRENT_USAGE_REPORT_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, CURRENT_USAGE_REPORT_COLUMN_FORMAT);
        setReportColumnWidth(reportMetaDataEntity, CURRENT_USAGE_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);
        // Status 0 sets the domestic usage columns to visibility code 3.
        if (nonNull(request.getStatus()) && request.getStatus().equals(0)) {
            reportMetaDataEntity.getAttributes()
                    .stream().filter(attribute -> DOMESTIC_COLUMNS.contains(attribute.getValue())
                    ).forEach(attribute -> attribute.setVisible(3));
        }
        // Without a forecast window, the expect-X-day columns get visibility code 3, matching
        // their removal from the outer value filters.
        if (isNull(request.getForecastWindow())) {
            reportMetaDataEntity.getAttributes()
                    .stream().filter(attribute -> EXPECT_X_DAY_CURRENT_USAGE.contains(attribute.getValue())
                    ).forEach(attribute -> attribute.setVisible(3));
        }
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> NOTES_CURRENT.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setRefresh(true));

        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> USAGE_SUMMARY_CURRENT.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setRefresh(true));

        // Last-usage columns drop any value filter. Their trigger is usage-values, set earlier by
        // setColumnFilterTriggers.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> LAST_USAGES_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setValueFilter(null));
        // For subscribers value 2, gsmNo attributes at visibility 2 are moved to visibility 1.
        // Other visibility codes are left as they are.
        if (nonNull(request.getSubscribers()) && request.getSubscribers().shortValue() == (short) 2) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> GSM_NO_CURRENT.contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }

        // Request-specific headers and tooltips are written before the localization loop below,
        // which then looks up the current text and tooltip as resource keys.
        tooltipTextArrangement(bundle, reportMetaDataEntity, request);
        // Header groups are assigned after the visibility changes; this step reads only the
        // attribute values.
        setHeaderGroup(reportMetaDataEntity);

        // Each attribute's current text and tooltip are used as bundle keys. The try sits inside
        // the loop, so one missing key stops only that attribute, and whatever it set before the
        // failing lookup stays.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                if (nonNull(request.getExportDefinition())) {
                    // For exports, every internet column except the last-usage one gets a " (MB)"
                    // suffix.
                    List<String> internetColumns = CURRENT_USAGE_INTERNET_COLUMN.stream()
                            .filter(s-> !s.equals(LAST_DOMESTIC_INTERNET_CURRENT)).toList();
                    if (internetColumns.contains(attribute.getValue())) {
                        // If the text is not a key, the raw text is kept and still gets the
                        // suffix, e.g. an unknown text "abc" becomes "abc (MB)".
                        try {
                            attribute.setText(bundle.getString(attribute.getText())+" (MB)");
                        }catch (MissingResourceException ex) {
                            attribute.setText(attribute.getText()+" (MB)");
                        }
                        // The tooltip lookup is outside the inner try, so a missing tooltip key
                        // reaches the outer catch after the text has already been changed.
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                } else {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    }
                } else {
                    // The tooltip is translated before the text, so a missing text key leaves the
                    // tooltip localized and the text as it was.
                    attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    attribute.setText(bundle.getString(attribute.getText()));
                    }
            } catch (MissingResourceException ignore) {
                // The values logged are those current after the failure, so they can be partly
                // translated already.
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Null or any null or non-positive id makes the list invalid. An empty list passes, because no
     * element fails the check.
     */
    private boolean isValidList(List<Integer> values) {
        if (values == null) return false;
        for (Integer val : values) {
            if (val == null || val <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when no data recency is set and the request names a gsmNo or has a
     * department, user, site or company list that passes isValidList. With a data recency set, the
     * result is always false.
     */
    public boolean dataRecencyOverrideCheck(CurrentUsageReportRequest request) {
        if (request.getDataRecency() == null) {
            return request.getGsmNo() != null
                    || isValidList(request.getDepartments())
                    || isValidList(request.getUsers())
                    || isValidList(request.getSites())
                    || isValidList(request.getCompanies());
        }
        return false;
    }

    /**
     * Prepares list-report metadata. It follows the same order as setAppLevelAdjustments but uses
     * the list maps, and it has no forecast-window hiding and no last-usage filter clearing.
     */
    public void setAppLevelAdjustmentsList(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CurrentUsageReportRequest request) {
        setReportColumnAlign(reportMetaDataEntity, CURRENT_USAGE_LIST_REPORT_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, CURRENT_USAGE_LIST_REPORT_COLUMN_FORMAT);
        setReportColumnWidth(reportMetaDataEntity, CURRENT_USAGE_LIST_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);
        if (nonNull(request.getStatus()) && request.getStatus().equals(0)) {
            reportMetaDataEntity.getAttributes()
                    .stream().filter(attribute -> DOMESTIC_COLUMNS.contains(attribute.getValue())
                    ).forEach(attribute -> attribute.setVisible(3));
        }

        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> NOTES_CURRENT.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setRefresh(true));

        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> USAGE_SUMMARY_CURRENT.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setRefresh(true));

        if (nonNull(request.getSubscribers()) && request.getSubscribers().shortValue() == (short) 2) {
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> GSM_NO_CURRENT.contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        }
        // Only the two domestic call headers are rewritten here, before the localization loop.
        tooltipTextArrangementList(bundle, reportMetaDataEntity, request);
        setHeaderGroupForList(reportMetaDataEntity);

        // The localization rules match the full report: texts are used as keys, export internet
        // columns get " (MB)", and failures are caught per attribute.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                if (nonNull(request.getExportDefinition())) {
                    List<String> internetColumns = CURRENT_USAGE_INTERNET_COLUMN.stream()
                            .filter(s-> !s.equals(LAST_DOMESTIC_INTERNET_CURRENT)).toList();
                    if (internetColumns.contains(attribute.getValue())) {
                        try {
                            attribute.setText(bundle.getString(attribute.getText())+" (MB)");
                        }catch (MissingResourceException ex) {
                            attribute.setText(attribute.getText()+" (MB)");
                        }
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    } else {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    }
                } else {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    attribute.setText(bundle.getString(attribute.getText()));
                }
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }

        });
    }

    /**
     * Prepares company-list metadata: it applies the company maps and filter triggers, then
     * localizes. It sets no visibility, refresh flags or header groups.
     */
    public void setAppLevelAdjustmentsCompany(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CurrentUsageReportRequest request) {
        setReportColumnAlign(reportMetaDataEntity, CURRENT_USAGE_COMPANY_LIST_REPORT_COLUMN_ALIGN);
        setReportColumnFormat(reportMetaDataEntity, CURRENT_USAGE_COMPANY_LIST_REPORT_COLUMN_FORMAT);
        setReportColumnWidth(reportMetaDataEntity, CURRENT_USAGE_COMPANY_LIST_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity);
        // The export branch applies the same internet-column suffix rule as the other variants,
        // driven by the attribute value.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                if (nonNull(request.getExportDefinition())) {
                    List<String> internetColumns = CURRENT_USAGE_INTERNET_COLUMN.stream()
                            .filter(s-> !s.equals(LAST_DOMESTIC_INTERNET_CURRENT)).toList();
                    if (internetColumns.contains(attribute.getValue())) {
                        try {
                            attribute.setText(bundle.getString(attribute.getText())+" (MB)");
                        }catch (MissingResourceException ex) {
                            attribute.setText(attribute.getText()+" (MB)");
                        }
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    } else {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    }
                } else {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    attribute.setText(bundle.getString(attribute.getText()));
                }
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }


        });

    }

    /**
     * Adds a minutes unit to the domestic call headers when the request has no duration type.
     */
    private void tooltipTextArrangementList(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CurrentUsageReportRequest request) {
        try {
            // A column missing from the metadata yields a new unattached Attribute, so the setters
            // below can run without null checks and their writes are discarded.
            Attribute domesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(DOMESTIC_CALL_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);

            Attribute leftDomesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(LEFT_DOMESTIC_CALL_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            // When durationType is null, the call headers become the localized label plus a space
            // plus the localized _min_ unit.
            if (isNull(request.getDurationType())) {
                leftDomesticCallAttr.setText(bundle.getString("current_usage_person_header_left_domestic_call") + " " + bundle.getString("_min_"));
                domesticCallAttr.setText(bundle.getString("current_usage_person_header_domestic_call") + " " + bundle.getString("_min_"));
            }
        } catch (MissingResourceException e) {
            // A single try covers the whole method, so a missing key skips the remaining
            // assignments while earlier ones stay.
            getLogger().warn(String.format("Missing Resource Exception with message: %s", e.getMessage()));
        }
    }

    /**
     * Writes request-specific header text and tooltips for the forecast, call and international
     * columns of the full report.
     */
    private void tooltipTextArrangement(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CurrentUsageReportRequest request) {
        try {
            // Each lookup falls back to a new unattached Attribute when the column is absent, so
            // writes for absent columns are discarded instead of failing.
            Attribute expectDomesticInternetAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(EXPECT_X_DOMESTIC_INTERNET_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute domesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(DOMESTIC_CALL_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute leftDomesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(LEFT_DOMESTIC_CALL_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);

            Attribute expectDomesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(EXPECT_X_DOMESTIC_CALL_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute expectEndOfPeriodDomesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(EXPECT_DOMESTIC_CALL_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute expectDomesticSmsAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(EXPECT_X_DOMESTIC_SMS_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute expectEndOfPeriodInternationalAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(EXPECT_INTERNATIONAL_VOICE_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute expectInternationalAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(EXPECT_X_INTERNATIONAL_VOICE_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute leftInternationalAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(LEFT_INTERNATIONAL_VOICE_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            Attribute internationalAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(INTERNATIONAL_VOICE_CURRENT))
                    .findFirst()
                    .orElseGet(Attribute::new);
            // Tooltips are formatted only when a forecast window is present, with the window
            // filling the first MessageFormat placeholder of each message.
            if (nonNull(request.getForecastWindow())) {
                expectDomesticCallAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_expect_x_domestic_call"), request.getForecastWindow()));
                expectDomesticInternetAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_expect_x_domestic_internet"),request.getForecastWindow()));
                expectDomesticSmsAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_expect_x_domestic_sms"),request.getForecastWindow()));
                expectInternationalAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_expect_x_abroad"),request.getForecastWindow()));
            }
            // These two headers are formatted even without a forecast window; in that case the
            // columns have already been set to visibility code 3.
            expectDomesticSmsAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_expect_x_domestic_sms"), request.getForecastWindow()));
            expectDomesticInternetAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_expect_x_domestic_internet"), request.getForecastWindow()));
            // When durationType is null, every call and international header gets a space and the
            // localized _min_ unit appended, including the expect-X headers, which are also
            // formatted with the forecast window.
            if (isNull(request.getDurationType())) {
                leftDomesticCallAttr.setText(bundle.getString("current_usage_person_header_left_domestic_call") + " " + bundle.getString("_min_"));
                domesticCallAttr.setText(bundle.getString("current_usage_person_header_domestic_call") + " " + bundle.getString("_min_"));
                expectDomesticCallAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_expect_x_domestic_call"), request.getForecastWindow()) + " " + bundle.getString("_min_"));
                expectInternationalAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_expect_x_abroad"), request.getForecastWindow()) + " " + bundle.getString("_min_"));
                leftInternationalAttr.setText(bundle.getString("current_usage_person_header_left_abroad") + " " + bundle.getString("_min_"));
                internationalAttr.setText(bundle.getString("current_usage_person_header_abroad") + " " + bundle.getString("_min_"));
                expectEndOfPeriodDomesticCallAttr.setText(bundle.getString("current_usage_person_header_expect_domestic_call") + " " + bundle.getString("_min_"));
                expectEndOfPeriodInternationalAttr.setText(bundle.getString("current_usage_person_header_expect_abroad") + " " + bundle.getString("_min_"));
            }
        } catch (MissingResourceException e) {
            // Only the message is logged. Any headers already rewritten keep their new text, and
            // the rest keep their earlier values.
            getLogger().warn(String.format("Missing Resource Exception with message: %s", e.getMessage()));
        }
    }

}
