/*
 * Builds the pieces of the company, site, department and person performance grid reports. Static
 * maps turn report field keys into SQL expressions for value filters, custom formulas and grand
 * totals, with one set for company and site and another for department and person. Instance
 * methods adjust a report's column metadata, decide whether a request may use the cache, reduce
 * the HTTP parameters to a sorted, filtered JSON string, and fill the leave-exclusion placeholders
 * of a query. Static helpers build numeric WHERE clauses, time-range warnings and a localized date
 * range. The nested CustomColumnBuilder checks the request's custom column names and formulas and
 * attaches SQL metadata chosen by the calling service class. setAppLevelAdjustments runs it before
 * it adds the optional1..optional5 attributes, and resolveOptionalColumnValues later copies those
 * columns from each result row into a ReportModel.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.TimeUnitEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.CustomColumnMeta;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheNuxtRepository;
import com.evberex.communicationsuite.services.reports.grid.performance.CompanyPerformanceReportNuxtService;
import com.evberex.communicationsuite.services.reports.grid.performance.DepartmentPerformanceReportNuxtService;
import com.evberex.communicationsuite.services.reports.grid.performance.PersonPerformanceReportNuxtService;
import com.evberex.communicationsuite.services.reports.grid.performance.SitePerformanceReportNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The repository is the only instance state. Most helpers are static and work only on their
 * arguments, so they can be called without a bean.
 */
@Component
public class PerformanceReportNuxtUtil implements LoggerSupport {
    /**
     * Set once by the constructor. In the code shown, only filterParameters reads it, to look up
     * the users linked to the current user as subscribers.
     */
    private PerformanceReportCacheNuxtRepository reportCacheRepository;
    /**
     * SQL keywords are padded with spaces on both sides, so String.format and append can join them
     * to column expressions and numbers without adding separators.
     */
    private static final String WHERE =  " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    /**
     * Serves both as the attribute value of the organization column and as the filter kind that
     * setAppLevelAdjustments assigns to organization-related columns.
     */
    public static final String ORG_DETAIL = "organization";

    /**
     * The *_DETAIL_PERSON constants are the attribute value keys of the report columns. Every map
     * and list below is keyed by them, so renaming one changes how its column is formatted,
     * filtered and turned into SQL.
     */
    public static final String NAME_DETAIL_PERSON = "name";

    public static final String TITLE_DETAIL_PERSON = "title";

    public static final String USER_TYPE_DETAIL_PERSON = "typeName";

    public static final String NOTES_DETAIL_PERSON = "notes";

    public static final String DEPARTMENT_DETAIL_PERSON = "department";

    public static final String SITE_DETAIL_PERSON = "site";

    public static final String INCOMING_CALL_COUNT_DETAIL_PERSON = "incomingCallCount";

    public static final String CONTACT_COUNT_DETAIL_PERSON = "contactCount";

    public static final String ANSWERED_CALL_COUNT_DETAIL_PERSON = "answeredCallCount";

    public static final String ANSWERED_CALL_RATE_DETAIL_PERSON = "answeredCallRate";

    public static final String MISSED_DETAIL_PERSON = "missed";

    public static final String MISSED_RATE_DETAIL_PERSON = "missedRate";

    public static final String CALL_BACK_COUNT_DETAIL_PERSON = "callBackCount";

    public static final String CALL_BACK_RATE_DETAIL_PERSON = "callBackRate";

    public static final String UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON = "unsuccessfulCallBack";

    public static final String FRAUD_CALL_BACK_DETAIL_PERSON  = "fraudCallBack";

    public static final String UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON  = "unsuccessfulContactCount";

    public static final String UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON  = "unsuccessfulContactRate";

    public static final String SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON  = "successfulContactCount";

    public static final String EARNED_COMMUNICATION_DETAIL_PERSON  = "earnedCommunication";

    public static final String SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON  = "successfulContactRate";

    /**
     * Keys of the custom columns that setAppLevelAdjustments creates as "optional" + (j + 1). The
     * value filter maps map each key to itself, so a filter on a custom column compares that
     * column by name.
     */
    public static final String OPTIONAL_1_DETAIL_ORG = "optional1";

    public static final String OPTIONAL_2_DETAIL_ORG = "optional2";

    public static final String OPTIONAL_3_DETAIL_ORG = "optional3";

    public static final String OPTIONAL_4_DETAIL_ORG = "optional4";

    public static final String OPTIONAL_5_DETAIL_ORG = "optional5";

    /**
     * Format and alignment values written into Attribute metadata by setReportColumnFormat and
     * setReportColumnAlign.
     */
    public static final String FORMAT_STRING_VALUE = "string";

    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * Text columns get the "string" format. Map.ofEntries gives an immutable map and throws at
     * class initialization if a key appears twice, so a pasted duplicate fails at startup.
     */
    public static final Map<String,String> PERFORMANCE_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(NAME_DETAIL_PERSON,FORMAT_STRING_VALUE),
            Map.entry(TITLE_DETAIL_PERSON,FORMAT_STRING_VALUE),
            Map.entry(USER_TYPE_DETAIL_PERSON,FORMAT_STRING_VALUE),
            Map.entry(NOTES_DETAIL_PERSON,FORMAT_STRING_VALUE),
            Map.entry(DEPARTMENT_DETAIL_PERSON,FORMAT_STRING_VALUE),
            Map.entry(SITE_DETAIL_PERSON,FORMAT_STRING_VALUE)
            );

    /**
     * Unlike the format and width maps, this one also covers the organization column, so it is
     * left-aligned even though it gets no fixed format or width.
     */
    public static final Map<String, String> PERFORMANCE_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(NAME_DETAIL_PERSON,ALIGN_LEFT_VALUE),
            Map.entry(TITLE_DETAIL_PERSON,ALIGN_LEFT_VALUE),
            Map.entry(USER_TYPE_DETAIL_PERSON,ALIGN_LEFT_VALUE),
            Map.entry(NOTES_DETAIL_PERSON,ALIGN_LEFT_VALUE),
            Map.entry(ORG_DETAIL,ALIGN_LEFT_VALUE),
            Map.entry(DEPARTMENT_DETAIL_PERSON,ALIGN_LEFT_VALUE),
            Map.entry(SITE_DETAIL_PERSON,ALIGN_LEFT_VALUE)
    );

    /**
     * Widths are applied only to attributes whose width is still null (see setReportColumnWidth),
     * so a width already present in the stored metadata wins over these defaults.
     */
    public static final Map<String, Integer> PERFORMANCE_ORG_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(NAME_DETAIL_PERSON,          200),
            Map.entry(TITLE_DETAIL_PERSON,         120),
            Map.entry(USER_TYPE_DETAIL_PERSON,          120),
            Map.entry(NOTES_DETAIL_PERSON,         220),
            Map.entry(DEPARTMENT_DETAIL_PERSON,         190),
            Map.entry(SITE_DETAIL_PERSON,         180)
    );

    /**
     * Numeric metric columns. setAppLevelAdjustments gives every attribute whose value is in this
     * list valueFilter 1.
     */
    public static final List<String> PERFORMANCE_VALUE_FILTER_COLUMNS = List.of(
            INCOMING_CALL_COUNT_DETAIL_PERSON,
            CONTACT_COUNT_DETAIL_PERSON,
            ANSWERED_CALL_COUNT_DETAIL_PERSON,
            ANSWERED_CALL_RATE_DETAIL_PERSON,
            MISSED_DETAIL_PERSON,
            MISSED_RATE_DETAIL_PERSON,
            CALL_BACK_COUNT_DETAIL_PERSON,
            CALL_BACK_RATE_DETAIL_PERSON,
            UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON,
            FRAUD_CALL_BACK_DETAIL_PERSON,
            UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON,
            UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON,
            SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON,
            EARNED_COMMUNICATION_DETAIL_PERSON,
            SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON
    );

    /**
     * Organization and descriptive columns, which get valueFilter 0 and the "organization" filter
     * kind. No key here is also in the numeric list, so the order of the two passes does not
     * matter.
     */
    public static final List<String> PERFORMANCE_ORG_VALUE_FILTER_COLUMNS = List.of(
            ORG_DETAIL,
            NAME_DETAIL_PERSON,
            NOTES_DETAIL_PERSON,
            DEPARTMENT_DETAIL_PERSON,
            SITE_DETAIL_PERSON
    );

    /**
     * Passed as customColumnDataTypes to CustomColumnMeta by customColumnMetaFactory. A custom
     * column whose base data type is "double" is read with getDouble in
     * resolveOptionalColumnValues. One with no type, or an unlisted type, falls through to the
     * integer branch there.
     */
    public static final Map<String, String> PR_DATA_TYPE_MAP = Map.ofEntries(
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON,    "double"),
            Map.entry(MISSED_RATE_DETAIL_PERSON,           "double"),
            Map.entry(CALL_BACK_RATE_DETAIL_PERSON,        "double"),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON,       "double"),
            Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, "double"),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, "double")
    );

    /**
     * Expressions that custom formulas use for company and site reports. Each metric column is
     * cast to DECIMAL(19,2), so arithmetic in a user formula runs on decimals rather than on the
     * raw column type. Unlike the value filter map, it has no optional1..optional5 entries, so a
     * formula cannot refer to another custom column.
     */
    public static final Map<String, String> PERFORMANCE_COMPANY_SITE_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , " CAST(INCOMINGCALLCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , " CAST(CONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON , " CAST(ANSWEREDRATE AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_DETAIL_PERSON , " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_RATE_DETAIL_PERSON , " CAST(MISSEDRATE AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , " CAST(CALLBACKCOUNT AS DECIMAL (19, 2)) "),
                    Map.entry(CALL_BACK_RATE_DETAIL_PERSON, " CAST(CALLBACKRATE AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, " CAST(UNSUCCESSFULLCALLBACK AS DECIMAL (19, 2)) "),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, " CAST(FRAUDCALLBACK AS DECIMAL (19, 2)) "),
                    Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
                    Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, " CAST(EARNEDCOMMUNICATION AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) ")
    );



    /**
     * Chosen by unitMinMaxValueFilterWhereClause when isPerson is false. Each key resolves to the
     * SQL placed before BETWEEN, NOT BETWEEN or != in buildValueFilterCondition. The optional keys
     * map to their bare names.
     */
    public static final Map<String, String> PERFORMANCE_COMPANY_SITE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , " CAST(INCOMINGCALLCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , " CAST(CONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON , " CAST(ANSWEREDRATE AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_DETAIL_PERSON , " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_RATE_DETAIL_PERSON , " CAST(MISSEDRATE AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , " CAST(CALLBACKCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_RATE_DETAIL_PERSON, " CAST(CALLBACKRATE AS DECIMAL (19, 2)) "),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, " CAST(FRAUDCALLBACK AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, " CAST(EARNEDCOMMUNICATION AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) "),
            Map.entry(OPTIONAL_1_DETAIL_ORG, OPTIONAL_1_DETAIL_ORG),
            Map.entry(OPTIONAL_2_DETAIL_ORG, OPTIONAL_2_DETAIL_ORG),
            Map.entry(OPTIONAL_3_DETAIL_ORG, OPTIONAL_3_DETAIL_ORG),
            Map.entry(OPTIONAL_4_DETAIL_ORG, OPTIONAL_4_DETAIL_ORG),
            Map.entry(OPTIONAL_5_DETAIL_ORG, OPTIONAL_5_DETAIL_ORG)
    );


    /**
     * Same expressions as the company and site formula map. It is kept as a separate map so that
     * department and person callers get their own CustomColumnMeta through
     * customColumnMetaFactory.
     */
    public static final Map<String, String> PERFORMANCE_DEPT_PERSON_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , " CAST(INCOMINGCALLCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , " CAST(CONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON , " CAST(ANSWEREDRATE AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_DETAIL_PERSON , " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_RATE_DETAIL_PERSON , " CAST(MISSEDRATE AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , " CAST(CALLBACKCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_RATE_DETAIL_PERSON, " CAST(CALLBACKRATE AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, " CAST(UNSUCCESSFULLCALLBACK AS DECIMAL (19, 2)) "),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, " CAST(FRAUDCALLBACK AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, " CAST(EARNEDCOMMUNICATION AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) ")
    );



    /**
     * Chosen by unitMinMaxValueFilterWhereClause when isPerson is true.
     */
    public static final Map<String, String> PERFORMANCE_DEPT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , " CAST(INCOMINGCALLCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , " CAST(CONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON , " CAST(ANSWEREDRATE AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_DETAIL_PERSON , " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(MISSED_RATE_DETAIL_PERSON , " CAST(MISSEDRATE AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , " CAST(CALLBACKCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(CALL_BACK_RATE_DETAIL_PERSON, " CAST(CALLBACKRATE AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, " CAST(UNSUCCESSFULLCALLBACK AS DECIMAL (19, 2)) "),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, " CAST(FRAUDCALLBACK AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(UNSUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, " CAST(EARNEDCOMMUNICATION AS DECIMAL (19, 2)) "),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CAST(SUCCESSFULCONTACTRATE AS DECIMAL (19, 2)) "),
            Map.entry(OPTIONAL_1_DETAIL_ORG, OPTIONAL_1_DETAIL_ORG),
            Map.entry(OPTIONAL_2_DETAIL_ORG, OPTIONAL_2_DETAIL_ORG),
            Map.entry(OPTIONAL_3_DETAIL_ORG, OPTIONAL_3_DETAIL_ORG),
            Map.entry(OPTIONAL_4_DETAIL_ORG, OPTIONAL_4_DETAIL_ORG),
            Map.entry(OPTIONAL_5_DETAIL_ORG, OPTIONAL_5_DETAIL_ORG)
    );

    /**
     * Grand-total expressions for department and person. Counts are summed. Rates are recomputed
     * from the summed counts, with CAST to FLOAT so the division is not done on integers, and CASE
     * returns 0 when the denominator sum is 0. For example, rows with answered/contact of 10/10
     * and 20/30 give 30.0 / 40 * 100 = 75, not the sum of the per-row rates. The call-back rate
     * divides by summed missed calls instead of contacts.
     */
    public static final Map<String, String> PERFORMANCE_DEPT_PERSON_GRAND_TOTAL_CUSTOM_COLUMN_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , " SUM(INCOMINGCALLCOUNT) "),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , " SUM(CONTACTCOUNT) "),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , " SUM(ANSWEREDCOUNT) "),
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON , " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END "),
            Map.entry(MISSED_DETAIL_PERSON , " SUM(MISSEDCOUNT) "),
            Map.entry(MISSED_RATE_DETAIL_PERSON , " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END "),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , " SUM(CALLBACKCOUNT) "),
            Map.entry(CALL_BACK_RATE_DETAIL_PERSON, " CASE WHEN SUM(MISSEDCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT)) * 100) END "),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, " SUM(UNSUCCESSFULLCALLBACK) "),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, " SUM(FRAUDCALLBACK) "),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " SUM(UNSUCCESSFULCONTACTCOUNT) "),
            Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END "),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " SUM(SUCCESSFULCONTACTCOUNT) "),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, " SUM(EARNEDCOMMUNICATION) "),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END ")
    );


    /**
     * Company and site version of the grand-total expressions. The expressions match the
     * department and person map; only the entry order differs, and order does not matter in a Map.
     */
    public static final Map<String, String> PERFORMANCE_COMPANY_SITE_GRAND_TOTAL_CUSTOM_COLUMN_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , " SUM(INCOMINGCALLCOUNT) "),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , " SUM(CONTACTCOUNT) "),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , " SUM(ANSWEREDCOUNT) "),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON , " SUM(UNSUCCESSFULLCALLBACK) "),
            Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON , " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END "),
            Map.entry(MISSED_DETAIL_PERSON , " SUM(MISSEDCOUNT) "),
            Map.entry(MISSED_RATE_DETAIL_PERSON , " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END "),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , " SUM(CALLBACKCOUNT) "),
            Map.entry(CALL_BACK_RATE_DETAIL_PERSON, " CASE WHEN SUM(MISSEDCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT)) * 100) END "),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, " SUM(FRAUDCALLBACK) "),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " SUM(UNSUCCESSFULCONTACTCOUNT) "),
            Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END "),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, " SUM(SUCCESSFULCONTACTCOUNT) "),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, " SUM(EARNEDCOMMUNICATION) "),
            Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100) END ")
    );

    /**
     * Holds only the count keys, mapped to bare column names with no CAST or SUM, so any SQL built
     * from it works on the raw stored values. The rate keys are absent.
     */
    public static final Map<String, String> PERFORMANCE_COMPANY_SITE_ACTION_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , "INCOMINGCALLCOUNT"),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , "CONTACTCOUNT"),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , "ANSWEREDCOUNT"),
            Map.entry(MISSED_DETAIL_PERSON , "MISSEDCOUNT"),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , "CALLBACKCOUNT"),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, "UNSUCCESSFULLCALLBACK"),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, "FRAUDCALLBACK"),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, "UNSUCCESSFULCONTACTCOUNT"),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, "SUCCESSFULCONTACTCOUNT"),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, "EARNEDCOMMUNICATION")
    );


    /**
     * Department and person copy of the bare count-column map above, with the same entries.
     */
    public static final Map<String, String> PERFORMANCE_DEPT_PERSON_ACTION_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON , "INCOMINGCALLCOUNT"),
            Map.entry(CONTACT_COUNT_DETAIL_PERSON , "CONTACTCOUNT"),
            Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON , "ANSWEREDCOUNT"),
            Map.entry(MISSED_DETAIL_PERSON , "MISSEDCOUNT"),
            Map.entry(CALL_BACK_COUNT_DETAIL_PERSON , "CALLBACKCOUNT"),
            Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, "UNSUCCESSFULLCALLBACK"),
            Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, "FRAUDCALLBACK"),
            Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, "UNSUCCESSFULCONTACTCOUNT"),
            Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, "SUCCESSFULCONTACTCOUNT"),
            Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, "EARNEDCOMMUNICATION")
    );



    /**
     * Returns an empty builder when no valid filter remains, so callers can append it
     * unconditionally. Otherwise it returns " WHERE " followed by one condition per filter, joined
     * by " AND ". isPerson selects which column map both the filter validation and the condition
     * builder resolve against.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request,
                                                                 boolean isList, boolean isPerson) {
        StringBuilder whereClause = new StringBuilder();
        // A mutable copy of the chosen map is made, and the same copy is passed to both
        // getValidValueFilters and buildValueFilterCondition, so both see the same set of columns.
        Map<String, String> definedValueFilters = new HashMap<>(
                isPerson ? PERFORMANCE_DEPT_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP : PERFORMANCE_COMPANY_SITE_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        List<ValueFilters> valueFilters =
                ReportUtility.getValidValueFilters(request, definedValueFilters);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                // AND goes between conditions only. For two filters this gives WHERE c1 AND c2,
                // with nothing before the first condition.
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(buildValueFilterCondition(valueFilter, definedValueFilters));
            }
        }
        return whereClause;
    }

    /**
     * Turns one value filter into a SQL condition, using the map to get the column expression. A
     * normal filter gives "expr BETWEEN min AND max", which includes both bounds. A NOT filter
     * with an empty max gives "expr != min", and any other NOT filter gives NOT BETWEEN. For
     * example, a NOT filter with min "3" and max "" on incomingCallCount gives "
     * CAST(INCOMINGCALLCOUNT AS DECIMAL (19, 2))  != 3".
     */
    public static String buildValueFilterCondition(final ValueFilters valueFilter, final Map<String, String> definedValueFilterMap) {
        final String column = valueFilter.getColumn();
        // min is always parsed, so it must be numeric text. max is checked for emptiness only in
        // the NOT branch; elsewhere it is parsed as a number.
        final String min = toNumericLiteral(valueFilter.getMin());
        final String columnExpression = definedValueFilterMap.get(column);
        if (!valueFilter.isNotPattern()) {
            return String.format("%s %s %s %s %s",columnExpression,BETWEEN, min,
                    AND, toNumericLiteral(valueFilter.getMax()));
        } else {
            if (valueFilter.getMax().isEmpty()) {
                return String.format("%s != %s",columnExpression, min);
            }
            return String.format("%s %s %s %s %s",columnExpression,NOT_BETWEEN, min,
                    AND, toNumericLiteral(valueFilter.getMax()));
        }
    }

    /**
     * Only the plain rendering of a parsed BigDecimal goes into the SQL, never the raw filter
     * text. For example, " 1E+3 " becomes "1000" and "007.50" becomes "7.50". Text that is not a
     * number, including "", throws NumberFormatException.
     */
    private static String toNumericLiteral(final String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Fills in a width only where none is set and the attribute's value has an entry in
     * customWidth. Attributes that already have a width, and unlisted columns, are left unchanged.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity,
                                     Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Unlike the width step, this overwrites any format already on a matching attribute with the
     * value from PERFORMANCE_REPORT_COLUMN_FORMAT.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> PERFORMANCE_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(
                        PERFORMANCE_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
    }

    /**
     * Overwrites the alignment of every attribute whose value is a key of customAlignment. Other
     * attributes keep their current alignment.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlignment.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    /**
     * Builds a new mutable HashMap on each call, so a caller can add or change entries without
     * affecting later calls. Count columns export as INTEGER and the five rate columns as
     * PERCENTAGE.
     */
    public static Map<String, ExportCellFormatEnums> getExcelFormat(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> excelFormat =
                new HashMap<>(Map.ofEntries(
                        Map.entry(INCOMING_CALL_COUNT_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(CONTACT_COUNT_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(ANSWERED_CALL_COUNT_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(MISSED_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(CALL_BACK_COUNT_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(UNSUCCESSFUL_CALL_BACK_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(FRAUD_CALL_BACK_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(UNSUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(SUCCESSFUL_CONTACT_COUNT_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(EARNED_COMMUNICATION_DETAIL_PERSON, ExportCellFormatEnums.INTEGER),
                        Map.entry(ANSWERED_CALL_RATE_DETAIL_PERSON, ExportCellFormatEnums.PERCENTAGE),
                        Map.entry(MISSED_RATE_DETAIL_PERSON, ExportCellFormatEnums.PERCENTAGE),
                        Map.entry(CALL_BACK_RATE_DETAIL_PERSON, ExportCellFormatEnums.PERCENTAGE),
                        Map.entry(UNSUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, ExportCellFormatEnums.PERCENTAGE),
                        Map.entry(SUCCESSFUL_CONTACT_RATE_DETAIL_PERSON, ExportCellFormatEnums.PERCENTAGE)
                ));
        return excelFormat;

    }

    /**
     * Changes the metadata in place, in a fixed order: widths, formats, alignment, filter kinds,
     * bundle lookups, then custom columns. The custom column attributes are appended last, so they
     * skip the bundle lookup and default width passes. They keep the text, tooltip and width from
     * their definitions. Throws UnprocessableEntityException when the request's custom columns are
     * rejected.
     */
    public void setAppLevelAdjustments(

            CallListReportNuxtRequest request,
            ResourceBundle bundle,
            ReportMetaDataEntity reportMetaDataEntity,
            Class<?> caller) throws UnprocessableEntityException {
        setReportColumnWidth(reportMetaDataEntity, PERFORMANCE_ORG_COLUMN_WIDTHS);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, PERFORMANCE_REPORT_COLUMN_ALIGN);

        // 1. value filters
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> PERFORMANCE_VALUE_FILTER_COLUMNS.contains(
                        attribute.getValue())).forEach(attribute -> {
                    // Marks the metric columns as filterable by numeric range; these are the same
                    // keys that the value filter maps translate into SQL.
                    attribute.setValueFilter(1);
                });

        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> PERFORMANCE_ORG_VALUE_FILTER_COLUMNS.contains(
                        attribute.getValue())).forEach(attribute -> {
                    // Organization columns use the "organization" filter kind instead of a numeric
                    // range filter.
                    attribute.setValueFilter(0);
                    attribute.setFilter(ORG_DETAIL);
                });

        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> TITLE_DETAIL_PERSON.equals(attribute.getValue())
                        || USER_TYPE_DETAIL_PERSON.equals(attribute.getValue()))
                .forEach(attribute -> {
                    // Title and user type are grouped under the "personal-info" filter kind, again
                    // with no numeric range filter.
                    attribute.setValueFilter(0);
                    attribute.setFilter("personal-info");
                });

        // get the correct content text and tooltips from resource bundle
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // Looks for the first attribute whose value is organization or name and sets it to
                // visible 2. This runs again for each attribute but always finds the same one, so
                // repeating it changes nothing. orElseGet supplies a new Attribute with a null
                // value, which the null check below skips.
                Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                        .filter(attr -> attr.getValue().equals(ORG_DETAIL) || attr.getValue().equals(NAME_DETAIL_PERSON))
                        .findFirst()
                        .orElseGet(Attribute::new);
                if (Objects.nonNull(orgAttr.getValue())) {
                    orgAttr.setVisible(2);
                }
                // The tooltip is looked up before the text. If the tooltip key is missing, the
                // exception also skips the text lookup, so both stay as raw keys. If only the text
                // key is missing, the tooltip is already localized when the warning is logged.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.",
                        attribute.getText(),
                        attribute.getTooltip()));
            }
        });

        // transmuteCustomColumnFilters validates the request and is what sets
        // hasCustomColumnDefinitions. It must run before the check below, or the optional
        // attributes would not be added.
        CustomColumnBuilder customColumnBuilder = new CustomColumnBuilder(request, caller);
        customColumnBuilder.transmuteCustomColumnFilters();
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five columns are added, matching optional1..optional5 and the five cases in
            // the getOptional helpers. With seven definitions, only the first five get attributes.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                // j = 0 gives "optional1". The value must match the optional keys of the value
                // filter maps for filtering, and the column numbers 1–5 read by getOptional,
                // getOptionalDetail and getOptionalGrandTotal.
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                // Custom columns get the numeric range filter like the metric columns; the value
                // filter maps resolve their keys to the optional column names.
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            // Appends to the list returned by getAttributes, which must therefore be mutable. The
            // new columns come after every existing column.
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }

    }




    /**
     * Decides whether this request may be answered from the cache, and can change the request: for
     * date types 5 and 7, and for qualifying type 13, dateEnd is moved back to 23:59:59 of the
     * previous day before true is returned. requestParameter must parse as a JSON object, or
     * JSONException is thrown.
     */
    public boolean isEligibleForCache(CallListReportNuxtRequest request, String requestParameter) {
        {
            final String token = ContextManager.get().getToken();
            final JSONObject param = new JSONObject(requestParameter);
            final boolean hasOrgFilters = !CollectionUtils.isEmpty(request.getCompanies()) ||
                                          !CollectionUtils.isEmpty(request.getSites()) ||
                                          !CollectionUtils.isEmpty(request.getDepartments()) ||
                                          !CollectionUtils.isEmpty(request.getUsers());
            // StringUtils.startsWith returns false for a null token, so a missing token is treated
            // as a user token. Service tokens skip the org-filter rule, and user requests with any
            // company, site, department or user filter are never cached.
            final boolean isServiceToken = StringUtils.startsWith(token, "service_uuid");
            if (!isServiceToken){
                if (hasOrgFilters){
                    return false;
                }
            }
            // Any value filter, or a non-null top or subscribers, rules out the cache whatever the
            // date type.
            if (!CollectionUtils.isEmpty(request.getValueFilters())
                    || Objects.nonNull(request.getTop()) || Objects.nonNull(request.getSubscribers())) {
                return false;
            }
            final DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            final LocalDateTime now = LocalDateTime.now();
            if (Objects.nonNull(request.getDateType()) && (request.getDateType().equals(5) || request.getDateType().equals(7))) {
                // Cuts the range at the end of yesterday. A request at 10:15 on any day gets
                // dateEnd set to the previous date at 23:59:59, in "yyyy-MM-dd HH:mm:ss" form.
                request.setDateEnd(formatterDateTime.format(LocalDateTime.of(now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
                return true;
            }
            else if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(13) && Objects.nonNull(request.getTimeUnit()) && (request.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue()) || (request.getTimeUnit().equals(TimeUnitEnums.DAY.getValue()) && request.getDeltaParameter() > 14))) {
                // Type 13 qualifies only with a month unit, or with a day unit and deltaParameter
                // above 14. For example, 13 with a day unit and delta 10 reaches the final return,
                // which excludes 13, so the result is false. A null timeUnit also ends up false.
                request.setDateEnd(formatterDateTime.format(LocalDateTime.of(now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
                return true;
            } else if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(15)) {
                // dateEnd must match "yyyy-MM-dd HH:mm:ss", or parse throws
                // DateTimeParseException.
                LocalDateTime endDate = LocalDateTime.parse(request.getDateEnd(), formatterDateTime);
                // The threshold is one hour ago, rebuilt field by field, which drops the
                // fractional seconds. At 10:15:30.7 the threshold is 09:15:30. An end of 09:15:29
                // returns true, while 09:15:30 returns false because isBefore is strict.
                if (endDate.isBefore(LocalDateTime.of(now.minusHours(1).getYear(),
                                now.minusHours(1).getMonth().getValue(),
                                now.minusHours(1).getDayOfMonth(),
                                now.minusHours(1).getHour(),
                                now.minusHours(1).getMinute(), now.minusHours(1).getSecond()))) {
                    return true;
                } else {
                    return false;
                }
            } else if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(9)) {
                return false;
            }
            // Any other type is cacheable if non-null and not 1, 3 or 8. Types 13, 15 and 9 are
            // handled above, so the checks for them here never change the result.
            return Objects.nonNull(request.getDateType())
                    && !request.getDateType().equals(1)
                    && !request.getDateType().equals(3)
                    && !request.getDateType().equals(8)
                    && !request.getDateType().equals(13)
                    && !request.getDateType().equals(15)
                    && !request.getDateType().equals(9);
        }
    }

    /**
     * Every call removes all three placeholders, so none is left in the SQL. isLeaveDaysExcluded
     * is unboxed and must not be null. With leave days excluded, :removeLeave1 and :removeLeave2
     * drop an incoming call or internal call that starts inside a leave period of its user or end
     * user, and :removeLeave3 drops a wcb row when its first or last time falls inside a leave
     * period of its UnitID.
     */
    public StringBuilder addLeaveExclusionIfRequired(StringBuilder query, final Boolean isLeaveDaysExcluded) {
        // Each fragment begins with " AND ", so each placeholder must follow an existing WHERE
        // condition. replaceAll treats its first argument as a regex and its second as a
        // replacement pattern. The placeholders have no regex metacharacters and the fragments
        // have no $ or \, so both are used literally. A fragment with $ added would need
        // Matcher.quoteReplacement.
        if (isLeaveDaysExcluded) {
            String myQuery = query.toString();
            final String incomingForPersPerf= " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = inc.USERID AND elr.STARTDATETIME <= inc.STARTDATETIME AND elr.ENDDATETIME >= inc.STARTDATETIME) ";
            final String internalForPersPerf= " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = inc.ENDUSERID AND elr.STARTDATETIME <= inc.STARTDATETIME AND elr.ENDDATETIME >= inc.STARTDATETIME) ";
            final String w4cbForPersPerf= " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = wcb.UnitID AND ((wcb.FirstDateTime >= elr.STARTDATETIME AND wcb.FirstDateTime <= elr.ENDDATETIME) OR (wcb.LastDateTime >= elr.STARTDATETIME AND wcb.LastDateTime <= elr.ENDDATETIME)))";
            myQuery = myQuery.replaceAll(":removeLeave1", incomingForPersPerf);
            myQuery = myQuery.replaceAll(":removeLeave2", internalForPersPerf);
            myQuery = myQuery.replaceAll(":removeLeave3", w4cbForPersPerf);

            // Returns a new builder and leaves the caller's builder unchanged, so callers must use
            // the return value.
            query = new StringBuilder(myQuery);
        } else {
            String myQuery = query.toString();
            myQuery = myQuery.replaceAll(":removeLeave1", "");
            myQuery = myQuery.replaceAll(":removeLeave2", "");
            myQuery = myQuery.replaceAll(":removeLeave3", "");
            query = new StringBuilder(myQuery);
        }
        return query;
    }

    /**
     * Serializes the request's parameter map, where each value is a String[] and so becomes a JSON
     * array, and passes it to filterParameters. If Jackson fails to serialize it, the result is ""
     * and filterParameters is not called.
     */
    public String sortParameters(final HttpServletRequest httpRequest, final CallListReportNuxtRequest request){
        final ObjectMapper objectMapper = new ObjectMapper();
        final Map<String,String[]> map = httpRequest.getParameterMap();
        String parameters ;
        try {
            parameters = filterParameters(objectMapper.writeValueAsString(map),request);
        } catch (JsonProcessingException e) {
            parameters = "";
        }

        return parameters;
    }

    /**
     * Turns the parameter JSON into a filtered JSON string and may change request.users as a side
     * effect. Text that is not valid JSON is treated as an empty object, giving "{}" when no
     * subscribers are resolved.
     */
    public String filterParameters(final String parameters, final CallListReportNuxtRequest request){
        JSONObject params ;
        try {
            params = new JSONObject(parameters);
        }catch (JSONException e){
            params = new JSONObject();
        }
        if (params.has("subscribers")){
            // The comparison is against the JSON text of the array, so it matches only a single
            // value "2". In that case the subscribers key is replaced by "user" holding the
            // current user id as one string, and the request is limited to that user.
            if (params.get("subscribers").toString().equals("[\"2\"]")){
                params.remove("subscribers");
                params.put("user",ContextManager.get().getUser().getUserId().toString());
                request.setUsers(Arrays.asList(ContextManager.get().getUser().getUserId()));
            }
            else if (params.get("subscribers").toString().equals("[\"1\"]")){
                params.remove("subscribers");
                // Value "1" takes the users linked to the current user from the repository and
                // adds the current user. The list is changed in place, so the repository must
                // return a mutable list.
                final List<Integer> subscribersUserList = reportCacheRepository.getSubscribersUserList(ContextManager.get().getUser().getUserId());
                if (subscribersUserList.isEmpty()){
                    // An empty lookup adds Integer.MIN_VALUE before the current user. For user 42
                    // with no linked users, the request's users become [MIN_VALUE, 42] and "user"
                    // holds both ids as strings.
                    subscribersUserList.add(Integer.MIN_VALUE);
                }
                subscribersUserList.add(ContextManager.get().getUser().getUserId());
                request.setUsers(subscribersUserList);
                List<String> userListAsString = new ArrayList<>();
                request.getUsers().stream().forEach(id->userListAsString.add(id.toString()));
                params.put("user",userListAsString);
            }
        }
        final Map<String,Object> paraMap = params.toMap();
        JSONObject filteredParams = new JSONObject();
        // Removes keys that start with any of six prefixes, including sort, page and per_page.
        // Because startsWith is used, keys such as "sortDir" or "pages" are dropped as well. The
        // remaining keys are put in sorted order.
        List<String> filteredKeys = paraMap.keySet().stream().filter(s-> ( !s.startsWith("favouriteReportId") && !s.startsWith("sort") && !s.startsWith("page") && !s.startsWith("per_page") && !s.startsWith("report_title_override") && !s.startsWith("visibility_service") )).sorted().collect(Collectors.toList());
        for (String key: filteredKeys){
            filteredParams.put(key,paraMap.get(key));
        }
        return filteredParams.toString();
    }

    /**
     * Writes the localized warning under "message" for date type 5, 7, or 13 with a month unit,
     * and leaves result unchanged otherwise. These are cases where isEligibleForCache moves
     * dateEnd back to the end of yesterday. A missing bundle key throws MissingResourceException.
     */
    public static void warningMessageForTimeConfusing(
            final CallListReportNuxtRequest reportInput, final Map<String, Object> result,
            final User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));

        boolean thisMonth = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(5);
        boolean thisYear = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(7);
        boolean lastNMonth = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(13) && Objects.nonNull(reportInput.getTimeUnit())
                && reportInput.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue());

        if (thisMonth) {
            result.put("message", bundle.getString("this_month_error"));
        } else if (thisYear) {
            result.put("message", bundle.getString("this_year_error"));
        } else if (lastNMonth) {
            // MessageFormat inserts deltaParameter as the pattern's first argument, so the warning
            // states how many months were requested.
            result.put("message", MessageFormat.format(bundle.getString("last_n_month_error"), reportInput.getDeltaParameter()));
        }
    }

    /**
     * Same date-type rules as the map-based version above, but returns the message, or null when
     * no rule matches.
     */
    public static String warningMessageForTimeConfusing(
             final CallListReportNuxtRequest reportInput,
             final User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));

        boolean thisMonth = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(5);
        boolean thisYear = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(7);
        boolean lastNMonth = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(13) && Objects.nonNull(reportInput.getTimeUnit())
                && reportInput.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue());

        if (thisMonth) {
            return bundle.getString("this_month_error");
        } else if (thisYear) {
            return bundle.getString("this_year_error");
        } else if (lastNMonth) {
            return MessageFormat.format(bundle.getString("last_n_month_error"), reportInput.getDeltaParameter());
        }
        return null;
    }


    /**
     * An explicit dateStart or dateEnd takes priority. Only a null one is taken from the first
     * entry of dateRanges. Both ends are localized with the user's locale and joined as "start |
     * end".
     */
    public static String formattedDateRange(CallListReportNuxtRequest request, User user) {
        List<DateRange> dateRanges = request.getDateRanges();
        String startDate = request.getDateStart();
        String endDate = request.getDateEnd();

        if (dateRanges != null && !dateRanges.isEmpty()) {
            startDate = startDate != null ? startDate : dateRanges.get(0).getStartDate();
            endDate = endDate != null ? endDate : dateRanges.get(0).getEndDate();
        }

        String formattedDateRange = ReportHelper.getLocalizedDate(startDate, new Locale(user.getLocale())) + " | " + ReportHelper.getLocalizedDate(endDate, new Locale(user.getLocale()));

        return formattedDateRange;
    }

    public PerformanceReportNuxtUtil(final PerformanceReportCacheNuxtRepository reportCacheRepository) {
        this.reportCacheRepository = reportCacheRepository;
    }

    /**
     * Holds the request and the caller's class and works on them in place. setAppLevelAdjustments
     * creates one per request with new, so each instance sees only that request.
     */
    @Service
    public static class CustomColumnBuilder {
        private CallListReportNuxtRequest request;
        private Class<?> caller;
        /**
         * True when both lists are null; otherwise it compares their sizes.
         * transmuteCustomColumnFilters calls it only after checking that both lists are non-empty.
         */
        private boolean doesCustomColumnIndicesMatch() {
            return (request.getCustomColumnNames() == null && request.getCustomFormulas() == null) ||
                    request.getCustomColumnNames().size() == request.getCustomFormulas().size();
        }
        /**
         * True for a null or empty list, or when no name is blank after strip. For example, ["Rate
         * %", " "] gives false.
         */
        private boolean isColumnNameNonEmpty() {
            return CollectionUtils.isEmpty(request.getCustomColumnNames()) ||
                    request.getCustomColumnNames().stream().map(String::strip).noneMatch(String::isEmpty);
        }

        /**
         * Same rule as for names, applied to the formulas: a null or empty list passes, and a
         * formula that is blank after strip fails.
         */
        private boolean isColumnFormulaNonEmpty() {
            return CollectionUtils.isEmpty(request.getCustomFormulas()) ||
                    request.getCustomFormulas().stream().map(String::strip).noneMatch(String::isEmpty);
        }

        /**
         * Chooses the SQL maps by the exact caller class. Person and department services get the
         * department and person maps; company and site services get the company and site maps. Any
         * other caller leaves customColumnMeta as it was. isCountQuerySeparate is true when the
         * request has no detail.
         */
        private void customColumnMetaFactory() {
            if (caller.equals(PersonPerformanceReportNuxtService.class) || caller.equals(DepartmentPerformanceReportNuxtService.class)) {
                request.setCustomColumnMeta(CustomColumnMeta.builder()
                                                            .caller(caller)
                        .customColumnDataTypes(PR_DATA_TYPE_MAP)
                        .customColumnSqlNames(PERFORMANCE_DEPT_PERSON_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_MAP)
                        .grandTotalCustomColumnSqlNames(PERFORMANCE_DEPT_PERSON_GRAND_TOTAL_CUSTOM_COLUMN_KEY_SQL_COLUMN_NAME_MAP)
                                                            .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                                                            .build());
            }
            if (caller.equals(CompanyPerformanceReportNuxtService.class) || caller.equals(SitePerformanceReportNuxtService.class)) {
                request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(caller)
                        .customColumnDataTypes(PR_DATA_TYPE_MAP)
                        .customColumnSqlNames(PERFORMANCE_COMPANY_SITE_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_MAP)
                        .grandTotalCustomColumnSqlNames(PERFORMANCE_COMPANY_SITE_GRAND_TOTAL_CUSTOM_COLUMN_KEY_SQL_COLUMN_NAME_MAP)
                                                            .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                        .build());
            }
        }
        /**
         * Validates custom columns and turns them into definitions. Any blank name or formula
         * throws empty_column_name_or_formula. If either list is null or empty, nothing else
         * happens and hasCustomColumnDefinitions is not set. The bundle is loaded on every call,
         * so the context must have a user with a locale even when no custom columns are sent.
         */
        public void transmuteCustomColumnFilters() throws UnprocessableEntityException {
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
            List<CustomColumnDefinition> initialColumnDefinitions = new ArrayList<>();
            if (isColumnNameNonEmpty() && isColumnFormulaNonEmpty()) {
                // When both lists are present, they must have the same size, because name i is
                // paired with formula i below.
                if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas()) && !doesCustomColumnIndicesMatch()) {
                    throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
                }
                if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas())) {
                    for (int i = 0; i < request.getCustomColumnNames().size(); i++) {
                        String rawFormula = request.getCustomFormulas().get(i);
                        // A formula containing any of the characters >, < or = is rejected before
                        // parsing, so custom formulas cannot carry comparisons.
                        if (rawFormula.contains(">") || rawFormula.contains("<") || rawFormula.contains("=") || rawFormula.contains("!=")) {
                            throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                        }
                        // rangeParser must return at least one entry. Only the first entry becomes
                        // the column's formula.
                        List<String> formulas = ReportHelper.rangeParser(rawFormula);
                        if (CollectionUtils.isEmpty(formulas)) {
                            throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                        }
                        initialColumnDefinitions
                                .add(CustomColumnDefinition.builder()
                                                           .columnName(request.getCustomColumnNames().get(i))
                                                           .columnFormula(formulas.get(0))
                                                           .build());

                    }
                    // The raw definitions and the caller-specific meta are stored on the request
                    // before getCustomColumnDefinitions is called, because that call takes only
                    // the request as input.
                    request.setCustomColumnDefinitions(initialColumnDefinitions);
                    customColumnMetaFactory();
                    final List<CustomColumnDefinition> finalCustomColumnDefinitions = ReportUtility.getCustomColumnDefinitions(request);
                    // If any resolved definition is invalid, the exception reports the formula of
                    // the first one, or "" if that formula is null.
                    if (!finalCustomColumnDefinitions.isEmpty() && finalCustomColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
                        String invalidFormula = finalCustomColumnDefinitions.stream()
                                                                            .filter(CustomColumnDefinition::isInvalid)
                                                                            .map(CustomColumnDefinition::getColumnFormula).findFirst().orElse("");
                        throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
                    }
                    // hasCustomColumnDefinitions is set only when resolution returns at least one
                    // definition. setAppLevelAdjustments and resolveOptionalColumnValues both
                    // check this flag.
                    if (!finalCustomColumnDefinitions.isEmpty()){
                        request.setHasCustomColumnDefinitions(true);
                        request.setCustomColumnDefinitions(finalCustomColumnDefinitions);
                    }
                }
            } else {
                throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
            }
        }
        /**
         * Copies up to five custom column values from the current row into the report. Row values
         * use the placeholder name, grand totals use "GRANDTOTAL" + name, and details use name +
         * "DETAIL". isAllTogether reads both row values and totals. Otherwise isCount true reads
         * only totals and false only row values. Details are read whenever the request has a
         * detail.
         */
        public static void resolveOptionalColumnValues(CallListReportNuxtRequest request, ReportModel report, ResultSet resultSet, boolean isAllTogether, boolean isCount) throws SQLException {
            if (!request.isHasCustomColumnDefinitions()) {
                return;
            }
            // digit defaults to 0 and is used for percentages and durations. The double and byte
            // branches pass getDigitsAfterFloatPoint unchanged, which may be null.
            Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
            int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(),5);
            final boolean hasDetail = Objects.nonNull(request.getDetail());
            Object[] optionalValues = new Object[numOptionalColumns];
            Object[] optionalDetailValues = new Object[numOptionalColumns];
            Object[] grandTotalOptionalValues = new Object[numOptionalColumns];
            for (int j = 0 ; j < numOptionalColumns; j++) {
                String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                // A column whose name contains "%" is treated as a rate, so "Answer %" with value
                // 75 is shown as a percentage string ending in "%".
                final boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                // a custom total type of 0 hides the grand totals
                final boolean isHideGrandTotals = Objects.nonNull(request.getCustomColumnDefinitions().get(j).getCustomTotalType()) && request.getCustomColumnDefinitions().get(j).getCustomTotalType().equals(0);
                // Switching on a null String throws NullPointerException, so a missing type is set
                // to "", which selects the integer default branch.
                if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                    request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
                }
                switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                    case "double":
                        if (isAllTogether || !isCount) {
                            // A null or zero value becomes the Double 0D; any other value becomes
                            // the formatted string. For a rate, even 0D is run through
                            // formatFloatingPointPercentage and gets "%".
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0) ? 0D : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            if (optionalValues[j] != null && isRate) {
                                optionalValues[j] = Formatter.formatFloatingPointPercentage(optionalValues[j].toString(), digit) + "%";
                            }
                        }
                        if (isAllTogether || isCount) {
                            // isHideGrandTotals is only checked in the null-or-zero branch. Such a
                            // total becomes null instead of 0D, while a non-zero total is
                            // formatted as usual.
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL"+columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL"+columnPlaceholderName) == 0) ? isHideGrandTotals ? null : 0D : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL"+columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            if (grandTotalOptionalValues[j] != null && isRate) {
                                grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(grandTotalOptionalValues[j].toString(), digit) + "%";
                            }
                        }
                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName+ "DETAIL") == 0) ? 0D : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                            if (optionalDetailValues[j] != null && isRate) {
                                optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(optionalDetailValues[j].toString(), digit) + "%";
                            }
                        }
                        break;
                    case "duration":
                        if (isAllTogether || !isCount) {
                            // Durations use digit for rounding and the request's duration type. A
                            // null or zero value still produces a formatted zero duration rather
                            // than null.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0) ? DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0d), digit)), request.getDurationType(), digit) : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)), request.getDurationType(), digit);
                        }
                        if (isAllTogether || isCount) {
                        grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL"+columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL"+columnPlaceholderName) == 0) ? isHideGrandTotals ? null : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0d), digit)), request.getDurationType(), digit) : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL"+columnPlaceholderName)), digit)), request.getDurationType(), digit);
                        }
                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName+ "DETAIL") == 0) ? DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0d), digit)), request.getDurationType(), digit)  : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)), request.getDurationType(), digit);
                        }
                        break;
                    case "byte":
                        if (isAllTogether || !isCount) {
                            // Byte sizes that are null or zero become null rather than 0. Other
                            // values are converted by readableInternetSize using the request's
                            // data unit.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0) ? null : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }
                        if (isAllTogether || isCount) {
                                // A null or zero byte total is null whether or not totals are
                                // hidden, so isHideGrandTotals is not needed in this branch.
                                grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL"+columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL"+columnPlaceholderName) == 0) ? null : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL"+columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }
                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0) ? null : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }
                        break;
                    default:
                        if (isAllTogether || !isCount){
                            // Integer columns read with getInt. A null or zero value becomes the
                            // Integer 0; any other value becomes its decimal string.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getInt(columnPlaceholderName) == 0) ? 0 : String.valueOf(resultSet.getInt(columnPlaceholderName));
                            if (optionalValues[j] != null && isRate) {
                                optionalValues[j] = Formatter.formatFloatingPointPercentage(optionalValues[j].toString(), digit) + "%";
                            }
                        }
                        if (isAllTogether || isCount) {
                            // Same zero-or-null handling as the double branch, but with getInt. A
                            // hidden zero total becomes null, otherwise Integer 0.
                            grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL"+columnPlaceholderName) == null || resultSet.getInt("GRANDTOTAL"+columnPlaceholderName) == 0 ? isHideGrandTotals ? null : 0 : String.valueOf(resultSet.getInt("GRANDTOTAL"+columnPlaceholderName));
                            if (grandTotalOptionalValues[j] != null && isRate) {
                                grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(grandTotalOptionalValues[j].toString(), digit) + "%";
                            }
                        }
                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getInt(columnPlaceholderName + "DETAIL") == 0) ? 0 : String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"));
                            if (optionalDetailValues[j] != null && isRate) {
                                optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(optionalDetailValues[j].toString(), digit) + "%";
                            }
                        }
                }

            }
            // The arrays have one slot per custom column read. Slots for modes that were skipped
            // stay null. For example, with isCount true and isAllTogether false, every row value
            // slot is null.
            report.setOptionalValueCollector(optionalValues);
            report.setOptionalDetailValueCollector(optionalDetailValues);
            report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
        }

        /**
         * Column numbers 1–5 match the attribute values optional1..optional5. Any other number, or
         * a null total, gives "" so export cells are never null.
         */
        public static String getOptionalGrandTotal(
                final ReportModel report, final int columnNumber) {
            Object grandTotal = null;
            switch (columnNumber) {
                case 1:
                    grandTotal = report.getGrandTotalOptional1();
                    break;
                case 2:
                    grandTotal = report.getGrandTotalOptional2();
                    break;
                case 3:
                    grandTotal = report.getGrandTotalOptional3();
                    break;
                case 4:
                    grandTotal = report.getGrandTotalOptional4();
                    break;
                case 5:
                    grandTotal = report.getGrandTotalOptional5();
                    break;
                default:
                    break;
            }
            return grandTotal == null ? "" : grandTotal.toString();
        }

        /**
         * Same 1–5 mapping as getOptionalGrandTotal, for the detail values. An out-of-range number
         * or null gives "".
         */
        public static String getOptionalDetail(final ReportModel reportModel, final int columnNumber) {
            Object detail = null;
            switch (columnNumber) {
                case 1: detail = reportModel.getOptional1Detail();
                break;
                case 2: detail = reportModel.getOptional2Detail();
                    break;
                case 3:  detail = reportModel.getOptional3Detail();
                    break;
                case 4:  detail = reportModel.getOptional4Detail();
                    break;
                case 5: detail = reportModel.getOptional5Detail();
                    break;
                default:
                    break;
            }
            return  detail == null ? ""  : detail.toString();
        }

        /**
         * Same 1–5 mapping for the row values, with "" for null or out-of-range numbers.
         */
        public static String getOptional(final ReportModel reportModel, final int columnNumber) {
            Object optional = null;
            switch (columnNumber) {
                case 1: optional = reportModel.getOptional1();
                    break;
                case 2: optional = reportModel.getOptional2();
                    break;
                case 3:  optional = reportModel.getOptional3();
                    break;
                case 4:  optional = reportModel.getOptional4();
                    break;
                case 5:  optional = reportModel.getOptional5();
                    break;
                default:
                    break;
            }
            return optional == null ? "" : optional.toString();
        }

        /**
         * Leaves request and caller null. The instance methods read both fields, so only the
         * two-argument constructor gives a builder that can validate.
         */
        public CustomColumnBuilder() {
        }

        /**
         * Keeps references to the request and caller. transmuteCustomColumnFilters updates this
         * same request object, so the caller sees the changes.
         */
        public CustomColumnBuilder(final CallListReportNuxtRequest request, final Class<?> caller) {
            this.request = request;
            this.caller = caller;
        }
    }
}
