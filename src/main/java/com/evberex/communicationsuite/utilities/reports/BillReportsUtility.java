/*
 * Supplies the bill list and bill detail reports with column keys, SQL column-name fragments,
 * widths, formats and export rules, and turns a BillListReportRequest into the metadata and SQL
 * filter text those reports need. setAppLevelAdjustments is the main path. It normalises the
 * request, runs a fresh BillTypeProcessor to add bill item type columns and their SQL fragments,
 * then localises, resizes and reformats the ReportMetaDataEntity attributes, parses detail and
 * custom-column filters, and appends custom and date-pivot columns. The static where-clause
 * builders later read the request state this leaves behind (bill item type aliases, custom date
 * column, value filters) and use the constant key-to-SQL maps to produce WHERE text.
 * BillTypeProcessor grows parallel lists of select expressions, aggregations, aliases, names and
 * joins, so one instance serves one request.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IBillTypesService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.NumberUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring component that keeps the bill report column catalogue as public constants, plus instance
 * helpers that need the injected services. Most constants are string keys equal to
 * ReportMetaDataEntity attribute values, and the maps translate those keys into SQL column text,
 * widths, formats or export rules. Instance methods change the request and metadata objects they
 * are given instead of returning new ones, so the caller's objects carry the results forward to
 * query building.
 */
@Component
@AllArgsConstructor
public class BillReportsUtility implements LoggerSupport {
    /**
     * Supplies saved favourite reports to the warning checks, which read column visibility from a
     * favourite's parameters. It is set through the Lombok all-args constructor, like the two
     * fields below.
     */
    private IFavouriteReportService favouriteReportService;
    /**
     * Used only by BillTypeProcessor, which reaches it through the enclosing instance. It applies
     * organization and favourite visibility overrides after the dynamic type columns are appended.
     */
    private ReportUtility reportUtility;
    /**
     * Source of the type 1, 2 and 3 item lists. BillTypeProcessor matches their value and text
     * entries against the request's selected type values to build header names.
     */
    private IBillTypesService billTypesService;
    /**
     * SQL keywords padded with spaces on both sides so fragments can be concatenated directly. For
     * example, a column, BETWEEN, a min, AND and a max joined through a %s format still keep
     * separating spaces even when the operands carry none.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    /**
     * Attribute keys of the list-all grid. The same string appears under several constant names in
     * this class, so maps keyed by different constants may share entries.
     */
    public static final String TEL_NO_LIST_ALL = "telNo";
    public static final String FIRST_NAME_LIST_ALL = "firstName";
    public static final String TITLE_LIST_ALL = "title";
    public static final String ORGANIZATION_LIST_ALL = "organization";
    public static final String BILL_DATE_LIST_ALL = "billDate";
    public static final String BILL_ITEM_LIST_ALL = "billItem";
    public static final String TYPE1_LIST_ALL = "type1";
    public static final String TYPE2_LIST_ALL = "type2";
    public static final String TYPE3_LIST_ALL = "type3";
    public static final String COST_LIST_ALL = "cost";
    public static final String CALCULATED_COST_LIST_ALL = "calculatedCost";
    public static final String DISCOUNT_PROFILE_LIST_ALL = "discountProfile";
    public static final String DISCOUNT_RATIO_LIST_ALL = "discountRatio";
    public static final String LINE_TYPE_LIST_ALL = "lineType";

    /**
     * Default widths for list-all columns. setReportColumnWidth applies an entry only to
     * attributes whose width is still null.
     */
    public static final Map<String, Integer> BILL_LIST_ALL_COLUMN_WIDTHS =
            Map.ofEntries(Map.entry(TEL_NO_LIST_ALL, 150), Map.entry(BILL_DATE_LIST_ALL, 150), Map.entry(FIRST_NAME_LIST_ALL, 120),
                    Map.entry(TITLE_LIST_ALL, 170), Map.entry(ORGANIZATION_LIST_ALL, 150), Map.entry(BILL_ITEM_LIST_ALL, 170),
                    Map.entry(TYPE1_LIST_ALL, 120), Map.entry(TYPE2_LIST_ALL, 120), Map.entry(TYPE3_LIST_ALL, 120));
    /**
     * Attribute keys for the person detail grid. Several strings equal organization-level keys
     * (firstName, cost, billDate and others), so any map below keyed by either constant treats
     * both grids alike.
     */
    public static final String GSM_NO_NAME_DETAIL_PERSON  = "gsmNo";
    public static final String FIRST_NAME_DETAIL_PERSON  = "firstName";
    public static final String TITLE_DETAIL_PERSON = "title";
    public static final String ORGANIZATION_DETAIL_PERSON = "organization";
    public static final String LINE_COUNT_DETAIL_PERSON = "lineCount";
    public static final String BILL_COUNT_DETAIL_PERSON = "billCount";
    public static final String LINE_TYPE_DETAIL_PERSON = "lineType";
    public static final String BILL_DATE_DETAIL_PERSON = "billDate";
    public static final String TARIFF_NAMES_DETAIL_PERSON = "tariffNames";
    public static final String COST_DETAIL_PERSON = "cost";
    public static final String CALCULATED_COST_DETAIL_PERSON = "calculatedCost";
    /**
     * Its value is domesticCostLimit, not calculatedDiff. Maps that list both this key and
     * CALCULATED_DIFF_DETAIL_ORG therefore hold two distinct entries, and in the list and details
     * SQL maps both entries resolve to CALCULATEDDIFF.
     */
    public static final String CALCULATED_DIFF_DETAIL_PERSON = "domesticCostLimit";
    public static final String INTER_COMPANY_DETAIL_PERSON = "interCompany";
    public static final String DOMESTIC_CALL_DETAIL_PERSON = "domesticCall";
    public static final String DOMESTIC_SMS_DETAIL_PERSON = "domesticSms";
    public static final String DOMESTIC_INTERNET_DETAIL_PERSON = "domesticInternet";
    public static final String ROAMING_CALL_DETAIL_PERSON = "roamingCall";
    public static final String ROAMING_SMS_DETAIL_PERSON = "roamingSms";
    public static final String ROAMING_INTERNET_DETAIL_PERSON = "roamingInternet";
    public static final String DATA_LIMIT_DETAIL_PERSON = "dataLimit";
    public static final String VOICE_LIMIT_DETAIL_PERSON = "voiceLimit";
    public static final String DAYS_ABROAD_DETAIL_PERSON = "daysAbroad";
    public static final String ABROAD_CALL_DETAIL_PERSON = "abroadCall";
    public static final String ABROAD_SMS_DETAIL_PERSON = "abroadSms";
    /**
     * Keys for the per-item cost columns, which depend on a bill item type filter.
     * transmuteCustomColumnFilters rejects formulas naming them without a type filter, and
     * setAppLevelAdjustments turns off their value filter in that case.
     */
    public static final String ITEM_COST_DETAIL_ORG = "itemCost";
    public static final String ITEM_DISCOUNTED_COST_DETAIL_ORG = "itemDiscountedCost";
    /**
     * Person grid widths, including the item cost columns. Map.ofEntries throws at class load on a
     * duplicate key, so each key may appear only once here.
     */
    public static final Map<String,Integer> BILL_DETAILS_PERSON_COLUMN_WIDTHS = Map.ofEntries(Map.entry(GSM_NO_NAME_DETAIL_PERSON,90),
            Map.entry(FIRST_NAME_DETAIL_PERSON,200), Map.entry(TITLE_DETAIL_PERSON,170), Map.entry(ORGANIZATION_DETAIL_PERSON,150),
            Map.entry(COST_DETAIL_PERSON,120), Map.entry(CALCULATED_COST_DETAIL_PERSON,120), Map.entry(ITEM_COST_DETAIL_ORG,180),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG,220), Map.entry(INTER_COMPANY_DETAIL_PERSON,220), Map.entry(DOMESTIC_CALL_DETAIL_PERSON,190),
            Map.entry(DOMESTIC_SMS_DETAIL_PERSON,130), Map.entry(DOMESTIC_INTERNET_DETAIL_PERSON,200), Map.entry(ROAMING_CALL_DETAIL_PERSON,200),
            Map.entry(ROAMING_SMS_DETAIL_PERSON,130), Map.entry(ROAMING_INTERNET_DETAIL_PERSON,190), Map.entry(DAYS_ABROAD_DETAIL_PERSON,100),
            Map.entry(ABROAD_SMS_DETAIL_PERSON,160), Map.entry(TARIFF_NAMES_DETAIL_PERSON,300), Map.entry(ABROAD_CALL_DETAIL_PERSON,200));
    /**
     * Keys of the organization-level grids. These strings are the attribute values shared by the
     * company, site and department pages, and by the value filter, custom formula and pivot logic
     * below.
     */
    public static final String ORGANIZATION_DETAIL_ORG = "organization";
    public static final String LINE_COUNT_DETAIL_ORG = "lineCount";
    public static final String BILL_COUNT_DETAIL_ORG = "billCount";
    public static final String BILL_DATE_DETAIL_ORG = "billDate";
    public static final String COST_DETAIL_ORG = "cost";
    public static final String CALCULATED_COST_DETAIL_ORG = "calculatedCost";
    public static final String CALCULATED_DIFF_DETAIL_ORG = "calculatedDiff";
    public static final String INTER_COMPANY_DETAIL_ORG = "interCompany";
    public static final String DOMESTIC_CALL_DETAIL_ORG = "domesticCall";
    public static final String DOMESTIC_SMS_DETAIL_ORG = "domesticSms";
    public static final String DOMESTIC_INTERNET_DETAIL_ORG = "domesticInternet";
    public static final String ROAMING_CALL_DETAIL_ORG = "roamingCall";
    public static final String ROAMING_SMS_DETAIL_ORG = "roamingSms";
    public static final String ROAMING_INTERNET_DETAIL_ORG = "roamingInternet";
    public static final String DAYS_ABROAD_DETAIL_ORG = "daysAbroad";
    public static final String ABROAD_CALL_DETAIL_ORG = "abroadCall";
    public static final String ABROAD_SMS_DETAIL_ORG = "abroadSms";
    public static final String ORGANIZATION_CODE_ORG = "organizationCode";
    public static final String OPTIONAL_1_DETAIL_ORG = "optional1";
    public static final String OPTIONAL_2_DETAIL_ORG = "optional2";
    public static final String OPTIONAL_3_DETAIL_ORG = "optional3";
    public static final String OPTIONAL_4_DETAIL_ORG = "optional4";
    public static final String OPTIONAL_5_DETAIL_ORG = "optional5";
    /**
     * Placeholders that custom formula columns fill in order: the first definition becomes
     * optional1 and the fifth optional5. setAppLevelAdjustments and getBillExcelFormat both stop
     * after five.
     */
    public static final List<String> OPTIONAL_COLUMNS = List.of(OPTIONAL_1_DETAIL_ORG, OPTIONAL_2_DETAIL_ORG, OPTIONAL_3_DETAIL_ORG,
            OPTIONAL_4_DETAIL_ORG,OPTIONAL_5_DETAIL_ORG);
    /**
     * Whitelist for detail filter columns. isDetailFilterColumnsValid rejects the whole detail
     * filter set if any column falls outside it.
     */
    public static final List<String> BILL_LIST_ORG_DETAIL_FILTER_COLUMNS = List.of(BILL_COUNT_DETAIL_ORG, COST_DETAIL_ORG, CALCULATED_COST_DETAIL_ORG, CALCULATED_DIFF_DETAIL_ORG);
    /**
     * Columns that accept value filters and become pivotable on list pages. The list is also used
     * to clear, on a list page, a custom date column that is valid only on detail pages.
     */
    public static final List<String> BILL_LIST_ORG_VALUE_FILTER_COLUMNS = List.of(BILL_COUNT_DETAIL_ORG, COST_DETAIL_ORG, CALCULATED_COST_DETAIL_ORG, CALCULATED_DIFF_DETAIL_ORG);
    /**
     * Columns that accept value filters on organization detail pages. setAppLevelAdjustments
     * enables value filtering on these, validates the custom date column against them, and in date
     * pivot mode sets them all to visible code 3. pivotValueFilter treats any filter column
     * outside this list as a pivot date column.
     */
    public static final List<String> BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS = List.of(BILL_COUNT_DETAIL_ORG, LINE_COUNT_DETAIL_ORG, COST_DETAIL_ORG, CALCULATED_COST_DETAIL_ORG,
            CALCULATED_DIFF_DETAIL_ORG, INTER_COMPANY_DETAIL_ORG,DOMESTIC_CALL_DETAIL_ORG, DOMESTIC_SMS_DETAIL_ORG, DOMESTIC_INTERNET_DETAIL_ORG,
            ROAMING_CALL_DETAIL_ORG, ROAMING_SMS_DETAIL_ORG, ROAMING_INTERNET_DETAIL_ORG, DAYS_ABROAD_DETAIL_ORG, ABROAD_CALL_DETAIL_ORG,ABROAD_SMS_DETAIL_ORG);

    /**
     * Person detail value filter columns: the organization set plus the data and voice limit
     * columns.
     */
    public static final List<String> BILL_DETAILS_PERSON_VALUE_FILTER_COLUMNS = List.of(BILL_COUNT_DETAIL_ORG, LINE_COUNT_DETAIL_ORG, COST_DETAIL_ORG, CALCULATED_COST_DETAIL_ORG,
            CALCULATED_DIFF_DETAIL_ORG, INTER_COMPANY_DETAIL_ORG,DOMESTIC_CALL_DETAIL_ORG, DOMESTIC_SMS_DETAIL_ORG, DOMESTIC_INTERNET_DETAIL_ORG,
            ROAMING_CALL_DETAIL_ORG, ROAMING_SMS_DETAIL_ORG, ROAMING_INTERNET_DETAIL_ORG, DAYS_ABROAD_DETAIL_ORG, ABROAD_CALL_DETAIL_ORG,ABROAD_SMS_DETAIL_ORG,
            DATA_LIMIT_DETAIL_PERSON, VOICE_LIMIT_DETAIL_PERSON);
    /**
     * Columns whose pivot bounds are taken as plain numbers. For a custom date column outside this
     * list, numeric bounds are first passed through ReportUtility.readableInternetSizeValueFilter
     * with the request's data unit and digit count.
     */
    public static final List<String> BILL_DETAILS_INTEGER_COLUMN = List.of(BILL_COUNT_DETAIL_ORG, COST_DETAIL_ORG, DOMESTIC_SMS_DETAIL_ORG, ROAMING_SMS_DETAIL_ORG, DAYS_ABROAD_DETAIL_ORG, ABROAD_SMS_DETAIL_ORG);
    /**
     * The two item cost columns, handled apart from the other value filter columns because they
     * exist only with a bill item type filter.
     */
    public static final List<String> BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS = List.of(ITEM_COST_DETAIL_ORG, ITEM_DISCOUNTED_COST_DETAIL_ORG);
    /**
     * Value filter key to SQL column map for list pages with a row detail breakdown, where the
     * query exposes totals (TOTAL-prefixed columns) instead of per-row values.
     */
    public static final Map<String, String> BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.of(
            BILL_COUNT_DETAIL_ORG, " TOTALBILLCOUNT ",
            COST_DETAIL_ORG, " TOTALBILLCOST ",
            CALCULATED_COST_DETAIL_ORG, " TOTALDISCOUNTEDCOST ",
            CALCULATED_DIFF_DETAIL_ORG, " TOTALCALCULATEDDIFF ",
            ITEM_COST_DETAIL_ORG,"TOTALITEMBILLCOST",
            ITEM_DISCOUNTED_COST_DETAIL_ORG, " TOTALITEMDISCOUNTEDCOST "
    );

    /**
     * Value filter key to SQL column map for list pages without a row detail. Both calculatedDiff
     * keys point to CALCULATEDDIFF, so a filter on either compiles to the same column.
     */
    public static final Map<String, String> BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.of(
            BILL_COUNT_DETAIL_ORG, " BILLCOUNT ",
            COST_DETAIL_ORG, " BILLCOST ",
            CALCULATED_COST_DETAIL_ORG, " DISCOUNTEDCOST ",
            CALCULATED_DIFF_DETAIL_ORG, " CALCULATEDDIFF ",
            ITEM_COST_DETAIL_ORG,"ITEMBILLCOST",
            ITEM_DISCOUNTED_COST_DETAIL_ORG, "ITEMDISCOUNTEDCOST",
            CALCULATED_DIFF_DETAIL_PERSON, " CALCULATEDDIFF "
    );
    /**
     * SQL text used when custom formulas reference list columns. Casting the counters and costs to
     * DECIMAL(19, 2) makes formula arithmetic decimal, so dividing two counts keeps its fraction.
     */
    public static final Map<String, String> BILL_LIST_ORG_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.of(
            BILL_COUNT_DETAIL_ORG, " CAST(BILLCOUNT  AS DECIMAL(19, 2))",
            COST_DETAIL_ORG, " CAST(BILLCOST  AS DECIMAL(19, 2))",
            CALCULATED_COST_DETAIL_ORG, " CAST(DISCOUNTEDCOST  AS DECIMAL(19, 2))",
            CALCULATED_DIFF_DETAIL_ORG, " CAST(CALCULATEDDIFF  AS DECIMAL(19, 2))",
            ITEM_COST_DETAIL_ORG,"ITEMBILLCOST",
            ITEM_DISCOUNTED_COST_DETAIL_ORG, "ITEMDISCOUNTEDCOST",
            CALCULATED_DIFF_DETAIL_PERSON, " CAST(CALCULATEDDIFF AS DECIMAL(19, 2)) "
    );
    /**
     * Row-detail counterpart of the details value filter map; each key resolves to a
     * TOTAL-prefixed column.
     */
    public static final Map<String, String> BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP = Map.ofEntries(
            Map.entry(BILL_COUNT_DETAIL_ORG, " TOTALBILLCOUNT "),
            Map.entry(COST_DETAIL_ORG, " TOTALBILLCOST "),
            Map.entry(CALCULATED_COST_DETAIL_ORG, " TOTALDISCOUNTEDCOST "),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, " TOTALCALCULATEDDIFF "),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, " TOTALDATALIMIT "),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, " TOTALVOICELIMIT "),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, " TOTALDOMESTICCALL "),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, " TOTALDOMESTICSMS "),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, " TOTALDOMESTICINTERNET "),
            Map.entry(INTER_COMPANY_DETAIL_ORG, " TOTALINTERCOMPANY "),
            Map.entry(ROAMING_CALL_DETAIL_ORG, " TOTALROAMINGCALL "),
            Map.entry(ROAMING_SMS_DETAIL_ORG, " TOTALROAMINGSMS "),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, " TOTALROAMINGINTERNET "),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, " TOTALDAYSABROAD "),
            Map.entry(ABROAD_CALL_DETAIL_ORG, " TOTALABROADCALL "),
            Map.entry(ABROAD_SMS_DETAIL_ORG, " TOTALABROADSMS "),
            Map.entry(ITEM_COST_DETAIL_ORG, " TOTALITEMBILLCOST "),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG, " TOTALITEMDISCOUNTEDCOST ")
    );

    /**
     * Details-page value filter map without a row detail. unitMinMaxValueFilterWhereClause copies
     * this map and adds bill item aliases and the optional placeholders before building
     * conditions.
     */
    public static final Map<String, String> BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(BILL_COUNT_DETAIL_ORG, " BILLCOUNT "),
            Map.entry(COST_DETAIL_ORG, " BILLCOST "),
            Map.entry(CALCULATED_COST_DETAIL_ORG, " DISCOUNTEDCOST "),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, " DATALIMIT "),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, " VOICELIMIT "),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, " CALCULATEDDIFF "),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, " DOMESTICCALL "),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, " DOMESTICSMS "),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, " DOMESTICINTERNET "),
            Map.entry(INTER_COMPANY_DETAIL_ORG, " INTERCOMPANY "),
            Map.entry(ROAMING_CALL_DETAIL_ORG, " ROAMINGCALL "),
            Map.entry(ROAMING_SMS_DETAIL_ORG, " ROAMINGSMS "),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, " ROAMINGINTERNET "),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, " DAYSABROAD "),
            Map.entry(ABROAD_CALL_DETAIL_ORG, " ABROADCALL "),
            Map.entry(ABROAD_SMS_DETAIL_ORG, " ABROADSMS "),
            Map.entry(ITEM_COST_DETAIL_ORG, " ITEMBILLCOST "),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG, " ITEMDISCOUNTEDCOST "),
            Map.entry(CALCULATED_DIFF_DETAIL_PERSON, " CALCULATEDDIFF ")

    );

    /**
     * Custom formula SQL text for details pages. Like the list variant, it casts every referenced
     * column to DECIMAL(19, 2).
     */
    public static final Map<String, String> BILL_DETAILS_ORG_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(BILL_COUNT_DETAIL_ORG, " CAST(BILLCOUNT  AS DECIMAL(19, 2)) "),
            Map.entry(COST_DETAIL_ORG, " CAST(BILLCOST  AS DECIMAL(19, 2)) "),
            Map.entry(CALCULATED_COST_DETAIL_ORG, " CAST(DISCOUNTEDCOST  AS DECIMAL(19, 2)) "),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, " CAST(DATALIMIT  AS DECIMAL(19, 2)) "),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, " CAST(VOICELIMIT  AS DECIMAL(19, 2)) "),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, " CAST(CALCULATEDDIFF  AS DECIMAL(19, 2)) "),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, " CAST(DOMESTICCALL  AS DECIMAL(19, 2)) "),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, " CAST(DOMESTICSMS  AS DECIMAL(19, 2)) "),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, " CAST(DOMESTICINTERNET  AS DECIMAL(19, 2)) "),
            Map.entry(INTER_COMPANY_DETAIL_ORG, " CAST(INTERCOMPANY  AS DECIMAL(19, 2)) "),
            Map.entry(ROAMING_CALL_DETAIL_ORG, " CAST(ROAMINGCALL  AS DECIMAL(19, 2)) "),
            Map.entry(ROAMING_SMS_DETAIL_ORG, " CAST(ROAMINGSMS  AS DECIMAL(19, 2)) "),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, " CAST(ROAMINGINTERNET  AS DECIMAL(19, 2)) "),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, " CAST(DAYSABROAD  AS DECIMAL(19, 2)) "),
            Map.entry(ABROAD_CALL_DETAIL_ORG, " CAST(ABROADCALL  AS DECIMAL(19, 2)) "),
            Map.entry(ABROAD_SMS_DETAIL_ORG, " CAST(ABROADSMS  AS DECIMAL(19, 2)) "),
            Map.entry(ITEM_COST_DETAIL_ORG, " CAST(ITEMBILLCOST  AS DECIMAL(19, 2)) "),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG, " CAST(ITEMDISCOUNTEDCOST  AS DECIMAL(19, 2)) "),
            Map.entry(CALCULATED_DIFF_DETAIL_PERSON, " CAST(CALCULATEDDIFF AS DECIMAL(19, 2))  ")

    );
    /**
     * Expressions for per-partition totals of custom columns under a row detail. Each SUM runs
     * over the partition named by the :detail token, while bill count uses the precomputed
     * TOTALBILLCOUNT column.
     */
    public static final Map<String, String> BILL_ROW_DETAILS_ORG_CUSTOM_COLUMN_TOTAL_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(BILL_COUNT_DETAIL_ORG, " TOTALBILLCOUNT "),
            Map.entry(COST_DETAIL_ORG, " SUM(BILLCOST) OVER (PARTITION BY :detail) "),
            Map.entry(CALCULATED_COST_DETAIL_ORG, " SUM(DISCOUNTEDCOST) OVER (PARTITION BY :detail) "),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, " SUM(CALCULATEDDIFF) OVER (PARTITION BY :detail) "),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, " SUM(DATALIMIT) OVER (PARTITION BY :detail) "),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, " SUM(VOICELIMIT) OVER (PARTITION BY :detail) "),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, " SUM(DOMESTICCALL) OVER (PARTITION BY :detail) "),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, " SUM(DOMESTICSMS) OVER (PARTITION BY :detail) "),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, " SUM(DOMESTICINTERNET) OVER (PARTITION BY :detail) "),
            Map.entry(INTER_COMPANY_DETAIL_ORG, " SUM(INTERCOMPANY) OVER (PARTITION BY :detail) "),
            Map.entry(ROAMING_CALL_DETAIL_ORG, " SUM(ROAMINGCALL) OVER (PARTITION BY :detail) "),
            Map.entry(ROAMING_SMS_DETAIL_ORG, " SUM(ROAMINGSMS) OVER (PARTITION BY :detail) "),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, " SUM(ROAMINGINTERNET) OVER (PARTITION BY :detail) "),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, " SUM(DAYSABROAD) OVER (PARTITION BY :detail) "),
            Map.entry(ABROAD_CALL_DETAIL_ORG, " SUM(ABROADCALL) OVER (PARTITION BY :detail) "),
            Map.entry(ABROAD_SMS_DETAIL_ORG, " SUM(ABROADSMS) OVER (PARTITION BY :detail) "),
            Map.entry(ITEM_COST_DETAIL_ORG, " SUM(ITEMBILLCOST) OVER (PARTITION BY :detail) "),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG, " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY :detail) ")
    );
    public static final Map<String, String> BILL_ROW_DETAILS_ORG_CUSTOM_COLUMN_GRAND_TOTAL_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(BILL_COUNT_DETAIL_ORG, " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) "),
            Map.entry(COST_DETAIL_ORG, " CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) "),
            Map.entry(CALCULATED_COST_DETAIL_ORG, " SUM(DISCOUNTEDCOST) OVER () "),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, " SUM(CALCULATEDDIFF) OVER () "),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, " SUM(DATALIMIT) OVER () "),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, " SUM(VOICELIMIT) OVER () "),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, " SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, " ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0)  "),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, " SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(INTER_COMPANY_DETAIL_ORG, " SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(ROAMING_CALL_DETAIL_ORG, " SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(ROAMING_SMS_DETAIL_ORG, " ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) "),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, " SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, " SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(ABROAD_CALL_DETAIL_ORG, " SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "),
            Map.entry(ABROAD_SMS_DETAIL_ORG, " ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0)  "),
            Map.entry(ITEM_COST_DETAIL_ORG, " SUM(ITEMBILLCOST) OVER () "),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG, " SUM(ITEMDISCOUNTEDCOST) OVER () "),
            Map.entry(CALCULATED_DIFF_DETAIL_PERSON, " SUM(CALCULATEDDIFF) OVER () ")


    );

    /**
     * Grand totals without a row detail: plain sums over every row of the result, using an empty
     * OVER clause.
     */
    public static final Map<String, String> BILL_ORG_CUSTOM_COLUMN_GRAND_TOTAL_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(BILL_COUNT_DETAIL_ORG, " SUM(BILLCOUNT) OVER () "),
            Map.entry(COST_DETAIL_ORG, " SUM(BILLCOST) OVER () "),
            Map.entry(CALCULATED_COST_DETAIL_ORG, " SUM(DISCOUNTEDCOST) OVER () "),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, " SUM(CALCULATEDDIFF) OVER () "),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, " SUM(DATALIMIT) OVER () "),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, " SUM(VOICELIMIT) OVER () "),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, " SUM(DOMESTICCALL) OVER () "),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, " SUM(DOMESTICSMS) OVER () "),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, " SUM(DOMESTICINTERNET) OVER () "),
            Map.entry(INTER_COMPANY_DETAIL_ORG, " SUM(INTERCOMPANY) OVER () "),
            Map.entry(ROAMING_CALL_DETAIL_ORG, " SUM(ROAMINGCALL) OVER () "),
            Map.entry(ROAMING_SMS_DETAIL_ORG, " SUM(ROAMINGSMS) OVER () "),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, " SUM(ROAMINGINTERNET) OVER () "),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, " SUM(DAYSABROAD) OVER () "),
            Map.entry(ABROAD_CALL_DETAIL_ORG, " SUM(ABROADCALL) OVER () "),
            Map.entry(ABROAD_SMS_DETAIL_ORG, " SUM(ABROADSMS) OVER () "),
            Map.entry(ITEM_COST_DETAIL_ORG, " SUM(ITEMBILLCOST) OVER () "),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG, " SUM(ITEMDISCOUNTEDCOST) OVER () "),
            Map.entry(CALCULATED_DIFF_DETAIL_PERSON, " SUM(CALCULATEDDIFF) OVER () ")
    );

    /**
     * Default widths for organization detail columns. setAppLevelAdjustments applies them only
     * where an attribute has no width yet.
     */
    public static final Map<String, Integer> BILL_DETAILS_ORG_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(ORGANIZATION_DETAIL_ORG,200),
            Map.entry(COST_DETAIL_ORG,120),
            Map.entry(CALCULATED_COST_DETAIL_ORG,120),
            Map.entry(INTER_COMPANY_DETAIL_ORG,220),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG,190),
            Map.entry(ITEM_COST_DETAIL_ORG,180),
            Map.entry(ITEM_DISCOUNTED_COST_DETAIL_ORG,220),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG,130),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG,200),
            Map.entry(ROAMING_CALL_DETAIL_ORG,200),
            Map.entry(ROAMING_SMS_DETAIL_ORG,130),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG,190),
            Map.entry(DAYS_ABROAD_DETAIL_ORG,100),
            Map.entry(ABROAD_SMS_DETAIL_ORG,160),
            Map.entry(ABROAD_CALL_DETAIL_ORG,200)
    );
    /**
     * Filter panel keys that setColumnFilterTriggers assigns to attributes.
     */
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String GSM_NO_FILTER_COLUMN_VALUE = "gsm-line";
    public static final String DATE_FILTER_COLUMN_VALUE = "date";
    public static final String TITLE_FILTER_COLUMN_VALUE = "personal-info";
    public static final String BILL_ITEM_FILTER_COLUMN_VALUE = "types";
    public static final String LINE_USAGE_FILTER_COLUMN_VALUE = "line-usage";
    public static final String OPTIONAL_FILTER_COLUMN_VALUE = "custom-column-filter";
    public static final String TARIFF_PACKAGES_COLUMN_VALUE = "tariff-packages";
    public static final String LIMITS_COLUMN_VALUE = "limits";
    /**
     * Maps an attribute value to the filter panel key it opens. Several columns share one panel:
     * firstName opens the organization panel, and the three type columns and billItem open the
     * types panel.
     */
    public static final Map<String, String> BILL_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(ORGANIZATION_DETAIL_ORG, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(BILL_DATE_DETAIL_ORG, DATE_FILTER_COLUMN_VALUE),
            Map.entry(GSM_NO_NAME_DETAIL_PERSON, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(FIRST_NAME_DETAIL_PERSON, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(TITLE_DETAIL_PERSON, TITLE_FILTER_COLUMN_VALUE),
            Map.entry(LINE_TYPE_LIST_ALL, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(TEL_NO_LIST_ALL, GSM_NO_FILTER_COLUMN_VALUE),
            Map.entry(BILL_ITEM_LIST_ALL, BILL_ITEM_FILTER_COLUMN_VALUE),
            Map.entry(TYPE1_LIST_ALL, BILL_ITEM_FILTER_COLUMN_VALUE),
            Map.entry(TYPE2_LIST_ALL, BILL_ITEM_FILTER_COLUMN_VALUE),
            Map.entry(TYPE3_LIST_ALL, BILL_ITEM_FILTER_COLUMN_VALUE),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, LIMITS_COLUMN_VALUE),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, LIMITS_COLUMN_VALUE),
            Map.entry(INTER_COMPANY_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_CALL_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_SMS_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(DOMESTIC_INTERNET_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(ROAMING_CALL_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(ROAMING_SMS_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(ROAMING_INTERNET_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(DAYS_ABROAD_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(ABROAD_CALL_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(ABROAD_SMS_DETAIL_PERSON, LINE_USAGE_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_1_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_2_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_3_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_4_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(OPTIONAL_5_DETAIL_ORG, OPTIONAL_FILTER_COLUMN_VALUE),
            Map.entry(TARIFF_NAMES_DETAIL_PERSON,TARIFF_PACKAGES_COLUMN_VALUE)
    );

    /**
     * Format and alignment values written into attribute metadata.
     */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String DATA_VALUE = "data";
    /**
     * Column formats applied by setReportColumnFormat. dataLimit gets the data format, and the
     * other listed columns are rendered as strings.
     */
    public static final Map<String, String> BILL_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(GSM_NO_NAME_DETAIL_PERSON, FORMAT_STRING_VALUE),
            Map.entry(TEL_NO_LIST_ALL, FORMAT_STRING_VALUE),
            Map.entry(FIRST_NAME_DETAIL_PERSON, FORMAT_STRING_VALUE),
            Map.entry(TITLE_DETAIL_PERSON, FORMAT_STRING_VALUE),
            Map.entry(ORGANIZATION_DETAIL_ORG, FORMAT_STRING_VALUE),
            Map.entry(LINE_TYPE_DETAIL_PERSON, FORMAT_STRING_VALUE),
            Map.entry(BILL_ITEM_LIST_ALL, FORMAT_STRING_VALUE),
            Map.entry(ORGANIZATION_CODE_ORG, FORMAT_STRING_VALUE),
            Map.entry(TYPE1_LIST_ALL, FORMAT_STRING_VALUE),
            Map.entry(TYPE2_LIST_ALL, FORMAT_STRING_VALUE),
            Map.entry(TYPE3_LIST_ALL, FORMAT_STRING_VALUE),
            Map.entry(TARIFF_NAMES_DETAIL_PERSON, FORMAT_STRING_VALUE),
            Map.entry(DISCOUNT_PROFILE_LIST_ALL, FORMAT_STRING_VALUE),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, DATA_VALUE)
    );

    /**
     * Formats applied on top of BILL_REPORT_COLUMN_FORMAT only when the request's duration type
     * equals 3. The same setting switches these call columns to the seconds-to-hh:mm:ss export
     * format in getBillExcelFormat.
     */
    public static final Map<String, String> BILL_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(INTER_COMPANY_DETAIL_ORG, FORMAT_STRING_VALUE),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, FORMAT_STRING_VALUE),
            Map.entry(ROAMING_CALL_DETAIL_ORG, FORMAT_STRING_VALUE),
            Map.entry(ABROAD_CALL_DETAIL_ORG, FORMAT_STRING_VALUE),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, FORMAT_STRING_VALUE)
    );
    /**
     * Left alignment for the text columns, applied by setReportColumnAlign.
     */
    public static final Map<String, String> BILL_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(GSM_NO_NAME_DETAIL_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(TEL_NO_LIST_ALL, ALIGN_LEFT_VALUE),
            Map.entry(FIRST_NAME_DETAIL_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(TITLE_DETAIL_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(ORGANIZATION_CODE_ORG, ALIGN_LEFT_VALUE),
            Map.entry(ORGANIZATION_DETAIL_ORG, ALIGN_LEFT_VALUE),
            Map.entry(LINE_TYPE_DETAIL_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(BILL_ITEM_LIST_ALL, ALIGN_LEFT_VALUE),
            Map.entry(TYPE1_LIST_ALL, ALIGN_LEFT_VALUE),
            Map.entry(TYPE2_LIST_ALL, ALIGN_LEFT_VALUE),
            Map.entry(TYPE3_LIST_ALL, ALIGN_LEFT_VALUE),
            Map.entry(TARIFF_NAMES_DETAIL_PERSON, ALIGN_LEFT_VALUE),
            Map.entry(DISCOUNT_PROFILE_LIST_ALL, ALIGN_LEFT_VALUE)
    );

    /**
     * Accepted values of the request's detail field; each names a row detail breakdown.
     */
    public static final String BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE = "Billitemtype_L1";
    public static final String BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE = "Billitemtype_L2";
    public static final String BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE = "Billitemtype_L3";
    public static final String BILL_ITEM_ROW_DETAIL_TYPE = "Billitem";
    public static final String LINE_TYPE_ROW_DETAIL_TYPE = "linetype";
    public static final String TITLE_ROW_DETAIL_TYPE = "title";
    public static final String USER_TYPE_ROW_DETAIL_TYPE = "userType";
    public static final String DATE_ROW_DETAIL_TYPE = "date";

    /**
     * Row detail types valid for organization pages. setAppLevelAdjustments clears any other
     * detail value before the rest of its work.
     */
    public static final List<String> BILL_LIST_ORG_ROW_DETAIL_TYPES = List.of(BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE, BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE,
            BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE, BILL_ITEM_ROW_DETAIL_TYPE, LINE_TYPE_ROW_DETAIL_TYPE, TITLE_ROW_DETAIL_TYPE,
            USER_TYPE_ROW_DETAIL_TYPE, DATE_ROW_DETAIL_TYPE);

    /**
     * The bill item breakdowns. Under these, exported rows inherit parent values and use the bill
     * item consolidate rules.
     */
    public static final List<String> BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES = List.of(BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE,
            BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE, BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE, BILL_ITEM_ROW_DETAIL_TYPE);

    /**
     * Row detail types that break down by line type, title or user type rather than by bill item.
     */
    public static final List<String> BILL_LIST_ORG_ROW_DETAIL_OTHER_TYPES = List.of(LINE_TYPE_ROW_DETAIL_TYPE, TITLE_ROW_DETAIL_TYPE,
            USER_TYPE_ROW_DETAIL_TYPE);


    /**
     * Row detail types for person pages, which lack the title and user type breakdowns.
     */
    public static final List<String> BILL_LIST_PERSON_ROW_DETAIL_TYPES = List.of(BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE, BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE,
            BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE, BILL_ITEM_ROW_DETAIL_TYPE, LINE_TYPE_ROW_DETAIL_TYPE, DATE_ROW_DETAIL_TYPE);

    /**
     * Data kinds (double, duration, byte) handed to ReportUtility.getCustomColumnDefinitions for
     * the columns a custom formula may reference.
     */
    public static final Map<String, String> BILL_DETAIL_DATA_TYPE_MAP = Map.ofEntries(
            Map.entry(COST_DETAIL_ORG, "double"),
            Map.entry(CALCULATED_COST_DETAIL_ORG, "double"),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, "double"),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, "duration"),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, "byte"),
            Map.entry(INTER_COMPANY_DETAIL_ORG, "duration"),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, "duration"),
            Map.entry(ROAMING_CALL_DETAIL_ORG, "duration"),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, "byte"),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, "byte"),
            Map.entry(ABROAD_CALL_DETAIL_ORG, "duration")
    );

    /**
     * Person list columns whose export cells take the parent row's value.
     */
    public static final List<String> BILL_LIST_EXPORT_PERSON_INHERITABLE_PARENT_COLUMNS = List.of(FIRST_NAME_DETAIL_PERSON, TITLE_DETAIL_PERSON, ORGANIZATION_DETAIL_ORG,
            LINE_TYPE_DETAIL_PERSON, BILL_DATE_DETAIL_ORG, TARIFF_NAMES_DETAIL_PERSON);
    /**
     * Columns that inherit parent values in export under a bill item breakdown.
     * setAppLevelAdjustments also keeps any attribute already flagged as inheriting.
     */
    public static final List<String> BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_INHERITABLE_PARENT_COLUMNS = List.of(COST_DETAIL_ORG,
            CALCULATED_COST_DETAIL_ORG, CALCULATED_DIFF_DETAIL_ORG, DATA_LIMIT_DETAIL_PERSON, VOICE_LIMIT_DETAIL_PERSON, CALCULATED_DIFF_DETAIL_PERSON,
            DOMESTIC_CALL_DETAIL_ORG, DOMESTIC_SMS_DETAIL_ORG, DOMESTIC_INTERNET_DETAIL_ORG, INTER_COMPANY_DETAIL_ORG,
            ROAMING_CALL_DETAIL_ORG, ROAMING_SMS_DETAIL_ORG, ROAMING_INTERNET_DETAIL_ORG, DAYS_ABROAD_DETAIL_ORG, ABROAD_CALL_DETAIL_ORG,
            ABROAD_SMS_DETAIL_ORG);

    /**
     * Consolidation functions for exported columns under a bill item breakdown. Columns missing
     * from this map fall back to SUM in setAppLevelAdjustments.
     */
    public static final Map<String, DataConsolidateFunction> BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_CONSOLIDATE_RULES = Map.ofEntries(
            Map.entry(COST_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(CALCULATED_COST_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(CALCULATED_DIFF_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DATA_LIMIT_DETAIL_PERSON, DataConsolidateFunction.AVERAGE),
            Map.entry(VOICE_LIMIT_DETAIL_PERSON, DataConsolidateFunction.AVERAGE),
            Map.entry(CALCULATED_DIFF_DETAIL_PERSON, DataConsolidateFunction.AVERAGE),
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(INTER_COMPANY_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ROAMING_CALL_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ROAMING_SMS_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ABROAD_CALL_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ABROAD_SMS_DETAIL_ORG, DataConsolidateFunction.AVERAGE)
    );
    /**
     * Usage columns that inherit parent values in export under the other breakdowns.
     */
    public static final List<String> BILL_DETAIL_EXPORT_ORG_OTHER_DETAILS_INHERITABLE_PARENT_COLUMNS = List.of(DOMESTIC_CALL_DETAIL_ORG, DOMESTIC_SMS_DETAIL_ORG, DOMESTIC_INTERNET_DETAIL_ORG, INTER_COMPANY_DETAIL_ORG,
                ROAMING_CALL_DETAIL_ORG, ROAMING_SMS_DETAIL_ORG, ROAMING_INTERNET_DETAIL_ORG, DAYS_ABROAD_DETAIL_ORG, ABROAD_CALL_DETAIL_ORG,
                ABROAD_SMS_DETAIL_ORG);

    /**
     * AVERAGE consolidation for the usage columns under the other breakdowns.
     */
    public static final Map<String, DataConsolidateFunction> BILL_DETAIL_EXPORT_ORG_OTHER_DETAILS_CONSOLIDATE_RULES =Map.ofEntries(
            Map.entry(DOMESTIC_CALL_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DOMESTIC_SMS_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(INTER_COMPANY_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ROAMING_CALL_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ROAMING_SMS_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ROAMING_INTERNET_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(DAYS_ABROAD_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ABROAD_CALL_DETAIL_ORG, DataConsolidateFunction.AVERAGE),
            Map.entry(ABROAD_SMS_DETAIL_ORG, DataConsolidateFunction.AVERAGE)
    );

    /**
     * Builds the export cell format for every known column key and returns a new mutable map, so
     * callers may add to it. Starting from fixed defaults, it does four things: marks custom
     * columns whose names contain a percent sign as percentages; switches the call columns to
     * hh:mm:ss when duration type is 3; adds bill item type aliases; gives up to 30 raw date pivot
     * columns a float format. A null custom name list, type filter or raw date list skips its
     * step.
     */
    public static Map<String, ExportCellFormatEnums> getBillExcelFormat(BillListReportRequest request) {
        Map<String, ExportCellFormatEnums> billDetailExcelFormat = new HashMap<>(Map.ofEntries(
                Map.entry(TEL_NO_LIST_ALL, ExportCellFormatEnums.STRING),
                Map.entry(GSM_NO_NAME_DETAIL_PERSON, ExportCellFormatEnums.STRING),
                Map.entry(BILL_COUNT_DETAIL_ORG, ExportCellFormatEnums.INTEGER),
                Map.entry(BILL_DATE_DETAIL_ORG, ExportCellFormatEnums.DATE),
                Map.entry(COST_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(CALCULATED_COST_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(CALCULATED_DIFF_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(INTER_COMPANY_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(DOMESTIC_CALL_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(DOMESTIC_SMS_DETAIL_ORG, ExportCellFormatEnums.INTEGER),
                Map.entry(DOMESTIC_INTERNET_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(ROAMING_CALL_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(ROAMING_SMS_DETAIL_ORG, ExportCellFormatEnums.INTEGER),
                Map.entry(ROAMING_INTERNET_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(VOICE_LIMIT_DETAIL_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(DATA_LIMIT_DETAIL_PERSON, ExportCellFormatEnums.FLOAT),
                Map.entry(DAYS_ABROAD_DETAIL_ORG, ExportCellFormatEnums.INTEGER),
                Map.entry(ABROAD_CALL_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(ABROAD_SMS_DETAIL_ORG, ExportCellFormatEnums.INTEGER),
                Map.entry(OPTIONAL_1_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(OPTIONAL_2_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(OPTIONAL_3_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(OPTIONAL_4_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(OPTIONAL_5_DETAIL_ORG, ExportCellFormatEnums.FLOAT),
                Map.entry(CALCULATED_DIFF_DETAIL_PERSON, ExportCellFormatEnums.FLOAT)
        ));
        if (Objects.nonNull(request.getCustomColumnNames())) {
            // The counter starts at 1 so the first custom name maps to optional1; an AtomicInteger
            // is used because the lambda cannot reassign a local. For names ["Share %", "Total"],
            // optional1 becomes PERCENTAGE and optional2 keeps FLOAT. Names past the fifth are
            // ignored by limit(5).
            AtomicInteger index = new AtomicInteger(1);
            request.getCustomColumnNames().stream().limit(5)
                    .forEach(name -> {
                        String targetPlaceholder = "optional" + index.getAndIncrement();
                        if (name.contains("%")) {
                            billDetailExcelFormat.put(targetPlaceholder, ExportCellFormatEnums.PERCENTAGE);
                        }
                    });
        }
        // replace changes only keys already present, so the four call columns switch to the
        // seconds-to-hh:mm:ss format and no new key appears.
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
            billDetailExcelFormat.replace(INTER_COMPANY_DETAIL_ORG,ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            billDetailExcelFormat.replace(DOMESTIC_CALL_DETAIL_ORG,ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            billDetailExcelFormat.replace(ROAMING_CALL_DETAIL_ORG,ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            billDetailExcelFormat.replace(ABROAD_CALL_DETAIL_ORG,ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
        }

        // Aliases produced by BillTypeProcessor: count aliases (those containing itemBillCount)
        // are integers and all cost aliases are floats. computeIfAbsent leaves any default already
        // set for the same key.
        if (request.getBillItemTypeFilter() != null) {
            request.getBillItemTypeFilter().getAliases().forEach(alias -> billDetailExcelFormat.computeIfAbsent(alias, f ->
                    alias.contains("itemBillCount") ? ExportCellFormatEnums.INTEGER : ExportCellFormatEnums.FLOAT));

        }

        if(request.getCustomRawDateColumnList() != null)
        {
            // At most the first 30 raw date columns get a format, matching the 30 date pivot
            // columns that setAppLevelAdjustments appends.
            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(),30); j++) {
                billDetailExcelFormat.put(request.getCustomRawDateColumnList().get(j),ExportCellFormatEnums.FLOAT);

            }
        }
        return billDetailExcelFormat;
    }

    /**
     * Returns the localized label for the request's row detail type; a null or unrecognized detail
     * gives an empty string. A bundle without the key throws MissingResourceException.
     */
    public String getRowDetailName(BillListReportRequest request, ResourceBundle bundle) {
        if (request.getDetail() == null) {
            return "";
        }
        switch (request.getDetail()) {
            case BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_bill_item_type1");
            case BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_bill_item_type2");
            case BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_bill_item_type3");
            case BILL_ITEM_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_bill_item");
            case LINE_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_line_type");
            case TITLE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_title");
            case USER_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_user_type");
            case DATE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_report_detail_json_key_bill_date");
            default:
                return "";
        }
    }

    /**
     * Fills widths from the given map only for attributes whose width is null, so widths set
     * earlier, such as those of dynamic type columns, are kept.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue())).forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Applies the general column formats first, then, for duration type 3, overwrites the call and
     * voice limit columns with the duration formats. The second pass must come after the first for
     * its values to win.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, BillListReportRequest request) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                BILL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue())).forEach(attribute -> attribute.setFormat(BILL_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                    BILL_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue())).forEach(attribute -> attribute.setFormat(BILL_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
        }
    }

    /**
     * Sets the alignment of every attribute whose value is a key of the given map; other
     * attributes keep their alignment.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlignment) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                customAlignment.containsKey(attribute.getValue())).forEach(attribute -> attribute.setAlign(customAlignment.get(attribute.getValue())));
    }

    /**
     * Removes, in place, every requested detail filter function that matches no
     * DetailFilterFunctions value, so the request's list must be mutable. The column and value
     * lists are not trimmed with it, so any removal leaves the three lists of unequal length and
     * the later index match check returns false.
     */
    public void filterOutUnrecognizedFilterFunctions(BillListReportRequest request) {
        request.getDetailFilterFunctions().removeIf(func -> Arrays.stream(DetailFilterFunctions.values())
                .map(DetailFilterFunctions::getValue).noneMatch(func::equals));
    }

    /**
     * True only when functions, columns and values are all non-empty and equally long, since entry
     * i of each forms one filter. For example, two functions, two columns and one value give
     * false.
     */
    public boolean doesDetailFilterIndicesMatch(BillListReportRequest request) {
        return !CollectionUtils.isEmpty(request.getDetailFilterFunctions())
                && !CollectionUtils.isEmpty(request.getDetailFilterColumns())
                && !CollectionUtils.isEmpty(request.getDetailFilterValues())
                && request.getDetailFilterFunctions().size() == request.getDetailFilterColumns().size()
                && request.getDetailFilterColumns().size() == request.getDetailFilterValues().size();
    }

    /**
     * Every requested detail filter column must be one of BILL_LIST_ORG_DETAIL_FILTER_COLUMNS; one
     * unknown column makes the whole set invalid.
     */
    public boolean isDetailFilterColumnsValid(BillListReportRequest request) {
        return BILL_LIST_ORG_DETAIL_FILTER_COLUMNS.containsAll(request.getDetailFilterColumns());
    }

    /**
     * Returns false at once when no functions were sent. Otherwise it first strips unrecognized
     * functions from the request, a change that persists, then requires matching list sizes and
     * allowed columns.
     */
    public boolean isDetailFilterParametersValid(BillListReportRequest request) {
        if (CollectionUtils.isEmpty(request.getDetailFilterFunctions())) {
            return false;
        }
        filterOutUnrecognizedFilterFunctions(request);
        return doesDetailFilterIndicesMatch(request) && isDetailFilterColumnsValid(request);
    }

    /**
     * Turns the parallel detail filter lists into DetailValueFilters and always replaces the
     * request's list, leaving it empty when the parameters are invalid. The hasDetailValueFilters
     * flag is only ever set to true here, on the first value that parses.
     */
    public void transmuteDetailValueFilters(BillListReportRequest request) {
        List<DetailValueFilters> filters = new ArrayList<>();
        if (isDetailFilterParametersValid(request)) {
            for (int i = 0; i < request.getDetailFilterFunctions().size(); i++) {
                // ReportHelper.rangeParser splits the raw value. An empty result drops this filter
                // silently; otherwise the first two elements become min and max.
                List<String> values = ReportHelper.rangeParser(request.getDetailFilterValues().get(i));
                if (!CollectionUtils.isEmpty(values)) {
                    filters.add(DetailValueFilters.builder()
                            .function(request.getDetailFilterFunctions().get(i))
                            .column(request.getDetailFilterColumns().get(i))
                            .min(values.get(0))
                            .max(values.get(1))
                            .build()
                    );
                    request.setHasDetailValueFilters(true);
                }
            }
        }
        request.setDetailValueFilters(filters);
    }

    /**
     * True when both lists are null; otherwise it compares their sizes. Its only caller here first
     * checks that both lists are non-empty.
     */
    public boolean doesCustomColumnIndicesMatch(BillListReportRequest request) {
        return request.getCustomColumnNames() == null && request.getCustomFormulas() == null
                || request.getCustomColumnNames().size() == request.getCustomFormulas().size();
    }

    /**
     * True when no names were sent or none is blank after stripping; a name made only of spaces
     * fails.
     */
    public boolean isColumnNameNonEmpty(BillListReportRequest request) {
        return CollectionUtils.isEmpty(request.getCustomColumnNames())
                || request.getCustomColumnNames().stream().map(String::strip).noneMatch(String::isEmpty);
    }

    /**
     * Same rule for formulas: an empty list passes, and a whitespace-only formula fails.
     */
    public boolean isColumnFormulaNonEmpty(BillListReportRequest request) {
        return CollectionUtils.isEmpty(request.getCustomFormulas())
                || request.getCustomFormulas().stream().map(String::strip).noneMatch(String::isEmpty);
    }

    /**
     * Validates custom columns and turns them into CustomColumnDefinitions on the request,
     * throwing UnprocessableEntityException with a localized message on the first problem. It
     * needs the bill item type filter already set by BillTypeProcessor, because that filter's
     * aliases become referenceable columns. isList chooses between list and details SQL names. If
     * only one of names and formulas is non-empty, nothing is built and no error is raised.
     */
    public void transmuteCustomColumnFilters(BillListReportRequest request, boolean isList) throws UnprocessableEntityException {
        // Messages come from the locale of the user held by ContextManager, not from the bundle
        // the caller uses.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        List<CustomColumnDefinition> initialColumnDefinitions = new ArrayList<>();
        if (!isColumnNameNonEmpty(request) || !isColumnFormulaNonEmpty(request)) {
            throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
        }
        if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas())
                && !doesCustomColumnIndicesMatch(request)) {
            throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
        }
        if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas())) {
            for (int i = 0; i < request.getCustomColumnNames().size(); i++) {
                String rawFormula = request.getCustomFormulas().get(i);
                // Comparison characters are rejected before parsing, so a formula can only compute
                // a value. The error message appends the raw formula after the localized text.
                if (rawFormula.contains(">") || rawFormula.contains("<") || rawFormula.contains("=")
                        || rawFormula.contains("!=") ) {
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                }
                // An empty parse result is invalid; otherwise only the first parsed element is
                // used as the formula.
                List<String> formulas = ReportHelper.rangeParser(rawFormula);
                if (CollectionUtils.isEmpty(formulas)) {
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                }
                // Formulas naming itemCost or itemDiscountedCost need the type filter flag, since
                // those columns exist only when bill item types are filtered. The test is a
                // substring match, so any token containing these names counts.
                if (!request.getHasTypeFilter() && formulas.stream().anyMatch(f -> f.contains(ITEM_COST_DETAIL_ORG) || f.contains(ITEM_DISCOUNTED_COST_DETAIL_ORG))) {
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                }
                initialColumnDefinitions.add(CustomColumnDefinition.builder()
                        .columnName(request.getCustomColumnNames().get(i))
                        .columnFormula(formulas.get(0))
                        .build()
                );
            }
            // The preliminary definitions are stored on the request before the helper call,
            // because that call is passed the request rather than this local list.
            request.setCustomColumnDefinitions(initialColumnDefinitions);

            List<CustomColumnDefinition> finalCustomColumnDefinitions;
            // With raw date columns present, formulas resolve against those column names, each
            // mapped to itself. Otherwise they resolve against the SQL column names for list or
            // details pages.
            if(Objects.nonNull(request.getCustomRawDateColumnList())){
                Map<String, String> customRawDateMap = request.getCustomRawDateColumnList().stream()
                        .collect(Collectors.toMap(s -> s, s -> s));
                finalCustomColumnDefinitions = ReportUtility.getCustomColumnDefinitions(request, BILL_DETAIL_DATA_TYPE_MAP,
                                    customRawDateMap, true);
            }else {
                // Copied into a HashMap because the constant maps are immutable and
                // computeIfAbsent on them would throw UnsupportedOperationException. Bill item
                // aliases are then added, each mapped to itself, and existing keys are left as
                // they are.
                Map<String, String> definedCustomColumnsSqlNames = new HashMap<>(isList ? BILL_LIST_ORG_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                               : BILL_DETAILS_ORG_CUSTOM_FORMULA_KEY_SQL_COLUMN_NAME_MAP);

                if (request.getBillItemTypeFilter() != null) {
                    List<String> aliases = request.getBillItemTypeFilter().getAliases();
                    aliases.forEach(alias -> definedCustomColumnsSqlNames.computeIfAbsent(alias, f -> alias));
                }
                finalCustomColumnDefinitions = ReportUtility.getCustomColumnDefinitions(request, BILL_DETAIL_DATA_TYPE_MAP,
                        definedCustomColumnsSqlNames, true);
            }

            // If any definition is invalid, the message names the formula of the first invalid
            // one; the isEmpty check only skips the stream work.
            if (!finalCustomColumnDefinitions.isEmpty() && finalCustomColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
                String invalidFormula = finalCustomColumnDefinitions.stream()
                        .filter(CustomColumnDefinition::isInvalid)
                        .map(CustomColumnDefinition::getColumnFormula)
                        .findFirst()
                        .orElse("");
                throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
            }
            // The flag and the final list are set only when definitions exist; otherwise the
            // preliminary list stays on the request.
            if (!finalCustomColumnDefinitions.isEmpty()) {
                request.setHasCustomColumnDefinitions(true);
                request.setCustomColumnDefinitions(finalCustomColumnDefinitions);
            }
        }
    }

    /**
     * Assigns the filter panel key to each attribute found in BILL_FILTER_COLUMN_VALUES. It runs
     * after custom columns are appended, so optional1 to optional5 also receive the custom-column
     * panel.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (BILL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(BILL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * Reads the detail value of custom column 1 to 5 from a report row as text. Other column
     * numbers and null values give an empty string.
     */
    public String getOptionalDetail(ReportModel billListReport, int columnNumber) {
        Object detail = null;
        switch (columnNumber) {
            case 1 -> detail = billListReport.getOptional1Detail();
            case 2 -> detail = billListReport.getOptional2Detail();
            case 3 -> detail = billListReport.getOptional3Detail();
            case 4 -> detail = billListReport.getOptional4Detail();
            case 5 -> detail = billListReport.getOptional5Detail();
        }
        return detail == null ? "" : detail.toString();
    }

    /**
     * Same mapping for the grand totals of the five custom columns.
     */
    public String getOptionalGrandTotal(ReportModel billListReport, int columnNumber) {
        Object grandTotal = null;
        switch (columnNumber) {
            case 1 -> grandTotal = billListReport.getGrandTotalOptional1();
            case 2 -> grandTotal = billListReport.getGrandTotalOptional2();
            case 3 -> grandTotal = billListReport.getGrandTotalOptional3();
            case 4 -> grandTotal = billListReport.getGrandTotalOptional4();
            case 5 -> grandTotal = billListReport.getGrandTotalOptional5();
        }
        return grandTotal == null ? "" : grandTotal.toString();
    }

    /**
     * Applies every app-level change to the request and page metadata before querying. It throws
     * UnprocessableEntityException for bad custom columns or for a pivot column that is also
     * filtered. Order matters: BillTypeProcessor runs before custom column parsing, which needs
     * its aliases; translation runs before custom and pivot columns are appended, so their
     * ready-made text is never looked up; filter triggers are set only after the custom columns
     * exist. The page id must have at least two dot-separated parts.
     */
    public void setAppLevelAdjustments(BillListReportRequest request, ResourceBundle bundle,
                                   ReportMetaDataEntity reportMetaDataEntity) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        // Unknown detail values are dropped, so later switches and SQL see only the organization
        // breakdowns.
        if (Objects.nonNull(request.getDetail()) && !BILL_LIST_ORG_ROW_DETAIL_TYPES.contains(request.getDetail())) {
            request.setDetail(null);
        }
        // The chart icon is hidden when either end of the date range is missing, or when a custom
        // date column and value filters are both present.
        if (request.getDateStart() == null || request.getDateEnd() == null ||
                (Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getValueFilters()))) {
            request.setHideChartIcon(true);
        }

        // A new processor is created on each call because it accumulates columns in its own lists.
        // It appends dynamic type columns to the metadata and sets the request's
        // BillItemTypeFilter, which the later custom column and value filter steps read. The false
        // argument marks an organization page, so bill count columns may be added.
        BillTypeProcessor billTypeProcessor = new BillTypeProcessor();
        billTypeProcessor.processRequest(reportMetaDataEntity,request,user,false);

        // orElseGet yields an Attribute outside the entity when organizationCode is absent, so
        // setting its visibility then changes nothing in the entity. The same holds for the other
        // lookups below that use orElseGet.
        Attribute organizationCode = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().trim().equals(ORGANIZATION_CODE_ORG)).findAny().orElseGet(Attribute::new);
        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()) {
            organizationCode.setVisible(1);
        }

        Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(BILL_DATE_DETAIL_ORG))
                .findFirst().orElseGet(Attribute::new);
        // A null visible value counts as shown.
        boolean showBillDate = Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;
        // The date column is hidden under the date breakdown. For example, detail date with a
        // shown bill date attribute gives showDate false.
        boolean showDate = showBillDate && (Objects.isNull(request.getDetail()) || !DATE_ROW_DETAIL_TYPE.equals(request.getDetail()));

        billDateAttr.setVisible(showDate ? 1 : 0);
        // Full date value 1 selects the defaultDate format; null or any other value selects month.
        if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
            billDateAttr.setFormat("defaultDate");
        } else {
            billDateAttr.setFormat("month");
        }
        billDateAttr.setRefresh(true);
        // Exported child rows copy the date from their parent only when the date is shown and a
        // breakdown is active.
        billDateAttr.setInheritParentForExport(showDate && Objects.nonNull(request.getDetail()));

        Attribute lineCountAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(LINE_COUNT_DETAIL_ORG))
                .findFirst().orElseGet(Attribute::new);
        // Line count rule, traced through the branches below. Visible 3 with the bill date hidden
        // and no date breakdown becomes 1. Visible 1 with the bill date shown becomes 3. Visible 0
        // with the bill date hidden stays 0. A null visible value ends as 3 when the bill date is
        // shown and 0 otherwise.
        boolean isLineCountVisibleOrRemoved = Objects.nonNull(lineCountAttr.getVisible()) && lineCountAttr.getVisible() != 0;
        boolean isLineCountRemoved = Objects.nonNull(lineCountAttr.getVisible()) && lineCountAttr.getVisible() == 3;
        boolean isBillDateHidden = !showBillDate && (Objects.isNull(request.getDetail()) || (Objects.nonNull(request.getDetail()) && !DATE_ROW_DETAIL_TYPE.equals(request.getDetail())));
        if (isLineCountVisibleOrRemoved && isBillDateHidden) {
            lineCountAttr.setVisible(1);
        } else {
            lineCountAttr.setVisible(isLineCountRemoved || !isBillDateHidden ? 3 : 0);
        }
        // Every details value filter column gets value filtering. Without a type filter, the two
        // item cost columns are switched back off, so these two steps must run in this order.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS
                .contains(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(1));
        if(!request.getHasTypeFilter()){
            reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setValueFilter(0));
        }
        // The organization column gets a drill-down action whose target depends on the page id.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals(ORGANIZATION_DETAIL_ORG))
                .findAny().orElseGet(Attribute::new);
        // The last dot-separated part of the page id is the entity level, and the one before it is
        // the page kind. A page id with fewer than two parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = reportMetaDataEntity.getPageId().split("\\.");
        String entityType = parts[parts.length - 1].strip();
        String pageType = parts[parts.length - 2].strip();
        // Each level drills to the next: an id ending in list.company gives
        // /report/bill/list/site, and one ending in details.department gives
        // /report/bill/details/person. A person level adds no part, and a page kind other than
        // list or details gives an empty URL.
        String part = entityType.equals("company") ? "/site"
                : entityType.equals("site") ? "/department"
                : entityType.equals("department") ? "/person" : "";
        String url = pageType.equals("list") ? "/report/bill/list" + part
                : pageType.equals("details") ? "/report/bill/details" + part : "";
        // multipleAction follows showDate; pivot mode later replaces this action with one where it
        // is false.
        orgAttr.setAction(ActionAttr.builder().type("filter").multipleAction(showDate).redirectUrl(url).scopeRedirect(true).build());
        // These run after the processor has appended its columns. Width is filled only where
        // missing, while format and alignment overwrite.
        setReportColumnWidth(reportMetaDataEntity, BILL_DETAILS_ORG_COLUMN_WIDTHS);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, BILL_REPORT_COLUMN_ALIGN);
        // Text and tooltip fields hold bundle keys and are replaced by their translations. An
        // attribute whose tooltip or text is not a key, such as a dynamic type column with
        // ready-made text, ends in the catch. It keeps its text and skips the export settings that
        // follow.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
                // Under a bill item breakdown, an attribute inherits its parent's export value if
                // it is in the inheritable list or was already marked so. It takes its
                // consolidation function from the rules map, with SUM as the default.
                if (Objects.nonNull(request.getDetail()) && BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail())) {
                    attribute.setInheritParentForExport(BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_INHERITABLE_PARENT_COLUMNS.contains(attribute.getValue())
                            || Objects.nonNull(attribute.getInheritParentForExport()) && Boolean.TRUE.equals(attribute.getInheritParentForExport()));
                    attribute.setDataConsolidateFunction(BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_CONSOLIDATE_RULES
                            .getOrDefault(attribute.getValue(),DataConsolidateFunction.SUM));
                }
            } catch (MissingResourceException ignore) {
                // Logged as a warning so one missing key does not stop the remaining attributes.
                getLogger().warn(String.format("Either %s or %s resource missing.",
                        attribute.getText(), attribute.getTooltip()));
            }
        });
        // Detail filters are parsed before custom columns. The page kind decides whether formulas
        // use list or details SQL names.
        transmuteDetailValueFilters(request);
        transmuteCustomColumnFilters(request, pageType.equals("list"));
        if (request.isHasCustomColumnDefinitions()) {
            // Hides the chart when the bill date is not at visible 1 and the sort targets a custom
            // column. The sort is compared with its dashes removed, so a descending sort -x is
            // compared as x. The request must carry a sort at this point.
            if (!billDateAttr.getVisible().equals(1)
                    && request.getCustomColumnDefinitions().stream().anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().
                    equals(request.getSort().replace("-", "").strip()))) {

                request.setHideChartIcon(true);
            }
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five custom columns are shown, named optional1 to optional5 in definition
            // order. These names match the optional placeholders used by export formats, filter
            // triggers and value filters. Each column uses the width and tooltip computed for its
            // definition.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(),5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                // Under a bill item breakdown, custom columns inherit parent export values and are
                // averaged.
                if (Objects.nonNull(request.getDetail()) && BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail())) {
                    attribute.setInheritParentForExport(true);
                    attribute.setDataConsolidateFunction(DataConsolidateFunction.AVERAGE);
                }

                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
        setColumnFilterTriggers(reportMetaDataEntity);
        // Unit and minute suffixes are added in one try block, so a missing key stops the
        // remaining header changes and only logs a warning.
        try {
            Attribute domesticInternetAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(DOMESTIC_INTERNET_DETAIL_ORG)).findFirst().orElseGet(Attribute::new);
            Attribute roamingInternetAttr = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(ROAMING_INTERNET_DETAIL_ORG)).findFirst().orElseGet(Attribute::new);
            // Data unit MB or GB labels both internet columns with that unit; any other value
            // labels them KB, and a null unit labels them GB.
            if (Objects.nonNull(request.getDataUnit())) {
                if (request.getDataUnit().equals("MB")) {
                    domesticInternetAttr.setText(bundle.getString("bill_detail_company_header_domestic_internet") + " (MB)");
                    domesticInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_domestic_internet") + " (MB)");
                    roamingInternetAttr.setText(bundle.getString("bill_detail_company_header_roaming_internet") + " (MB)");
                    roamingInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_roaming_internet") + " (MB)");
                } else if (request.getDataUnit().equals("GB")) {
                    domesticInternetAttr.setText(bundle.getString("bill_detail_company_header_domestic_internet") + " (GB)");
                    domesticInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_domestic_internet") + " (GB)");
                    roamingInternetAttr.setText(bundle.getString("bill_detail_company_header_roaming_internet") + " (GB)");
                    roamingInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_roaming_internet") + " (GB)");
                } else {
                    domesticInternetAttr.setText(bundle.getString("bill_detail_company_header_domestic_internet") + " (KB)");
                    domesticInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_domestic_internet") + " (KB)");
                    roamingInternetAttr.setText(bundle.getString("bill_detail_company_header_roaming_internet") + " (KB)");
                    roamingInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_roaming_internet") + " (KB)");
                }
            } else {
                domesticInternetAttr.setText(bundle.getString("bill_detail_company_header_domestic_internet") + " (GB)");
                domesticInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_domestic_internet") + " (GB)");
                roamingInternetAttr.setText(bundle.getString("bill_detail_company_header_roaming_internet") + " (GB)");
                roamingInternetAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_roaming_internet") + " (GB)");
            }
            // Without a duration type, the four call columns are labelled with the bundle's minute
            // suffix.
            if (Objects.isNull(request.getDurationType())) {
                Attribute interCompanyAttr = reportMetaDataEntity.getAttributes().stream()
                        .filter(attr -> attr.getValue().equals(INTER_COMPANY_DETAIL_ORG)).findFirst().orElseGet(Attribute::new);
                Attribute domesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                        .filter(attr -> attr.getValue().equals(DOMESTIC_CALL_DETAIL_ORG)).findFirst().orElseGet(Attribute::new);
                Attribute roamingCallAttr = reportMetaDataEntity.getAttributes().stream()
                        .filter(attr -> attr.getValue().equals(ROAMING_CALL_DETAIL_ORG)).findFirst().orElseGet(Attribute::new);
                Attribute abroadCallAttr = reportMetaDataEntity.getAttributes().stream()
                        .filter(attr -> attr.getValue().equals(ABROAD_CALL_DETAIL_ORG)).findFirst().orElseGet(Attribute::new);

                interCompanyAttr.setText(bundle.getString("bill_detail_company_header_inter_company") + " " + bundle.getString("_min_"));
                interCompanyAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_inter_company") + " " + bundle.getString("_min_"));
                domesticCallAttr.setText(bundle.getString(("bill_detail_company_header_domestic_call")) + " " + bundle.getString("_min_"));
                domesticCallAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_domestic_call") + " " + bundle.getString("_min_"));
                roamingCallAttr.setText(bundle.getString(("bill_detail_company_header_roaming_call")) + " " + bundle.getString("_min_"));
                roamingCallAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_roaming_call") + " " + bundle.getString("_min_"));
                abroadCallAttr.setText(bundle.getString(("bill_detail_company_header_abroad_call")) + " " + bundle.getString("_min_"));
                abroadCallAttr.setTooltip(bundle.getString("bill_detail_company_tooltip_abroad_call") + " " + bundle.getString("_min_"));
            }
        } catch (MissingResourceException e) {
            getLogger().warn(String.format("Missing Resource Exception with message: %s", e.getMessage()));
        }

        // When the bill date column is shown, visible value filter columns become pivotable,
        // except line count and calculated difference. List pages use the list column set and
        // details pages the details set.
        if (showBillDate) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> pageType.equals("list") ? BILL_LIST_ORG_VALUE_FILTER_COLUMNS.contains(attribute.getValue())
                            : BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                    .filter(attribute -> attribute.getVisible() == 1 && !LINE_COUNT_DETAIL_ORG.equals(attribute.getValue()) && !CALCULATED_DIFF_DETAIL_ORG.equals(attribute.getValue()))
                    .forEach(attribute -> attribute.setPivotable(1));
        }

        // Clears a custom date column that is not a details value filter column, or that is a
        // details-only column on a list page. For example, on a list page domesticCall is cleared
        // while cost stays.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && (pageType.equals("list")
                && BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) && !BILL_LIST_ORG_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                || !BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()))) {
            request.setCustomDateColumn(null);
        }

        // Date pivot mode: a remaining custom date column with no row detail spreads that column
        // across date columns.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())) {
            // A column cannot be both the pivot and a filter. It may not appear among value filter
            // columns, detail filter columns, or the base columns of any custom formula.
            if ((!CollectionUtils.isEmpty(request.getValueFilters()))
                    && request.getValueFilters().stream().map(ValueFilters::getColumn).toList()
                    .contains(request.getCustomDateColumn())
                    || (!CollectionUtils.isEmpty(request.getDetailFilterColumns())
                    && request.getDetailFilterColumns().contains(request.getCustomDateColumn()))
                    || (!CollectionUtils.isEmpty(request.getCustomColumnDefinitions())
                    && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getBaseColumns).
                    toList().stream().flatMap(Collection::stream).toList().contains(request.getCustomDateColumn()))) {
                throw new UnprocessableEntityException(bundle.getString("column_can_not_be_pivot_and_filter"));
            }
            // The bill date, every details value filter column and both item cost columns get
            // visible code 3, and the bill date stops refreshing. The date pivot columns are then
            // the value columns shown.
            billDateAttr.setVisible(3);
            billDateAttr.setRefresh(false);
            for (String attr : BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes().stream().
                        filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst().ifPresent(a -> a.setVisible(3));
            }
            for(String attr: BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst().ifPresent(a -> a.setVisible(3));
            }
            // Adds one pivot attribute per raw date column, up to 30, with the raw name as its
            // value. The display list must line up with the raw list by index. Each display entry
            // needs at least two space-separated parts: the first is looked up in the bundle and
            // the second is appended.
            List<Attribute> attributes = new ArrayList<>();
            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(),30); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                attribute.setTooltip(bundle.getString((request.getCustomDisplayDateColumnList().get(j)).split(" ")[0]) +
                        " " + request.getCustomDisplayDateColumnList().get(j).split(" ")[1]);
                attribute.setText(bundle.getString((request.getCustomDisplayDateColumnList().get(j)).split(" ")[0]) +
                        " " + request.getCustomDisplayDateColumnList().get(j).split(" ")[1]);
                attribute.setSortable(true);
                attribute.setValue(request.getCustomRawDateColumnList().get(j));
                attribute.setWidth(120);
                attribute.setExcludeVisibility(true);
                attribute.setPivot(true);
                attribute.setValueWrapper("datePivot");
                attribute.setValueFilter(1);
                attribute.setFilter("value-filters");

                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
            // In pivot mode the organization drill-down no longer allows multiple actions.
            orgAttr.setAction(ActionAttr.builder().type("filter").multipleAction(false).redirectUrl(url).scopeRedirect(true).build());
        }

        // With the no-data subscriber option, the chart and row detail are dropped, and every
        // attribute not at visible code 2 is set to 3.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
            request.setHideChartIcon(true);
            request.setDetail(null);
            reportMetaDataEntity.getAttributes().forEach(attribute -> {
                if (attribute.getVisible() != 2) {
                    attribute.setVisible(3);
                }
            });
        }
    }

    /**
     * Builds filters for chart bars. Each valid filter is rebound to the request's custom date
     * column instead of its own column, with min and max rewritten into SQL through ReportUtility.
     * Invalid filters, or a custom date column missing from the given map, yield no entry. An
     * empty or null filter list gives an empty mutable list.
     */
    public static List<ValueFilters> getValidValueFiltersBar(BillListReportRequest request,
                                                              Map<String, String> definedValueFilterColumns) {
        if (CollectionUtils.isEmpty(request.getValueFilters())) {
            return new ArrayList<>();
        }

        return request.getValueFilters().stream().map(valueFilter -> {
            // Null bounds become empty strings; other bounds are stripped before validation.
            String min = Objects.nonNull(valueFilter.getMin()) ? valueFilter.getMin().strip() : "";
            String max = Objects.nonNull(valueFilter.getMax()) ? valueFilter.getMax().strip() : "";

            boolean isValidRangeInput = ReportUtility.isValidRangeInput(definedValueFilterColumns, valueFilter, min, max);
            if (isValidRangeInput && definedValueFilterColumns.containsKey(request.getCustomDateColumn())) {
                String funcLessMin = ReportUtility.transformMinMaxToSql(min, definedValueFilterColumns, false);
                String funcLessMax = ReportUtility.transformMinMaxToSql(max, definedValueFilterColumns, false);

                return ValueFilters.builder()
                        .column(request.getCustomDateColumn())
                        .min(ReportUtility.replaceColumnValueWithSQLColumn(definedValueFilterColumns, funcLessMin, min.equals(funcLessMin)))
                        .max(ReportUtility.replaceColumnValueWithSQLColumn(definedValueFilterColumns, funcLessMax, max.equals(funcLessMax)))
                        .notPattern(valueFilter.isNotPattern())
                        .build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
    }
    /**
     * Builds the filters for report queries. Bounds are stripped, bracketed date or number
     * references are blanked, and, for a custom date column outside the integer list, a numeric
     * bound is converted by readableInternetSizeValueFilter. Filters that pass
     * ReportUtility.isValidRangeInput and whose column is in the map keep their own column, with
     * bounds rewritten to SQL; all others are dropped.
     */
    public static List<ValueFilters> getValidValueFilterReport(BillListReportRequest request,
                                                        Map<String, String> definedValueFilterColumns) {
        boolean isInternetFormat = Objects.nonNull(request.getCustomDateColumn()) && !BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn());

        if (CollectionUtils.isEmpty(request.getValueFilters())) {
            return new ArrayList<>();
        }

        return request.getValueFilters().stream().map(valueFilter -> {
            // A bound containing a bracketed date or a bracketed number anywhere becomes empty
            // here, while pivotValueFilter passes such bounds through untouched. A null bound is
            // also empty.
            String min = Objects.nonNull(valueFilter.getMin()) && !valueFilter.getMin().matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*") && !valueFilter.getMin().matches(".*\\[\\d+\\].*")
                    ? (isInternetFormat && NumberUtility.isNumeric(valueFilter.getMin().strip())) ? ReportUtility.readableInternetSizeValueFilter(Double.valueOf(valueFilter.getMin().strip()),request.getDataUnit(),request.getDigitsAfterFloatPoint()) : valueFilter.getMin().strip() : "";
            String max = Objects.nonNull(valueFilter.getMax()) && !valueFilter.getMax().matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*") && !valueFilter.getMax().matches(".*\\[\\d+\\].*")
                    ? (isInternetFormat && NumberUtility.isNumeric(valueFilter.getMax().strip())) ? ReportUtility.readableInternetSizeValueFilter(Double.valueOf(valueFilter.getMax().strip()),request.getDataUnit(),request.getDigitsAfterFloatPoint()) : valueFilter.getMax().strip() : "";
            boolean isValidRangeInput = ReportUtility.isValidRangeInput(definedValueFilterColumns, valueFilter, min, max);
            if (isValidRangeInput && definedValueFilterColumns.containsKey(valueFilter.getColumn())) {
                String funcLessMin = ReportUtility.transformMinMaxToSql(min, definedValueFilterColumns, false);
                String funcLessMax = ReportUtility.transformMinMaxToSql(max, definedValueFilterColumns, false);
                return ValueFilters.builder()
                        .column(valueFilter.getColumn())
                        .min(ReportUtility.replaceColumnValueWithSQLColumn(definedValueFilterColumns, funcLessMin, min.equals(funcLessMin)))
                        .max(ReportUtility.replaceColumnValueWithSQLColumn(definedValueFilterColumns, funcLessMax, max.equals(funcLessMax)))
                        .notPattern(valueFilter.isNotPattern())
                        .build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
    }
    /**
     * Builds the WHERE text for report queries in three parts: value filter conditions joined by
     * AND, then pivot date filters, then, for row details only, the unit range on DISTINCTCOUNT.
     * isList and isRowDetails pick one of four key-to-SQL maps, and a mutable copy receives bill
     * item aliases and the optional placeholders. Returns an empty builder when nothing applies.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(BillListReportRequest request, boolean isList,
                                                                 boolean isRowDetails) {
        StringBuilder whereClause = new StringBuilder();
        Map<String, String> definedValueFilters = new HashMap<>(isList
                ? (isRowDetails ? BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP
                : BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP)
                : (isRowDetails ? BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP
                : BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP));

        if (request.getBillItemTypeFilter() != null) {
            List<String> aliases = request.getBillItemTypeFilter().getAliases();
            List<String> totalAliases = request.getBillItemTypeFilter().getTotalAliases();
            // With row details, each alias maps to the total alias at the same index, for example
            // cost_4 to total_cost_4; this relies on both lists growing in step. Otherwise aliases
            // map to themselves.
            if(isRowDetails){
                totalAliases.forEach(totalAlias -> definedValueFilters.computeIfAbsent(aliases.get(totalAliases.indexOf(totalAlias)), f -> totalAlias));

            }else{
                aliases.forEach(alias -> definedValueFilters.computeIfAbsent(alias, f -> alias));

            }

        }
        // Custom column placeholders map to themselves, so value filters on optional1 to optional5
        // pass the column check.
        OPTIONAL_COLUMNS.forEach(optional -> definedValueFilters.computeIfAbsent(optional, f -> optional));

        // Validated filters become conditions joined by AND after a single WHERE.
        List<ValueFilters> valueFilters = getValidValueFilterReport(request, definedValueFilters);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(buildValueFilterCondition(valueFilter, definedValueFilters));
            }
        }
        // Pivot filters are appended to whatever is already here, starting with WHERE or AND as
        // needed.
        pivotValueFilter(request, whereClause);
        // Unit bounds are normalised through BigDecimal, so non-numeric input throws
        // NumberFormatException before any SQL is built.
        String unitMin = toSqlNumber(request.getUnitMin());
        String unitMax = toSqlNumber(request.getUnitMax());
        // The unit range applies only to row detail queries, which expose DISTINCTCOUNT.
        if (isRowDetails &&(unitMin != null || unitMax != null)) {
            whereClause.append(!whereClause.isEmpty() ? AND : WHERE);
            // With the not pattern set, the range is excluded: min 5 and max 10 give (
            // DISTINCTCOUNT < 5 OR DISTINCTCOUNT > 10 ). Otherwise they give DISTINCTCOUNT >= 5
            // AND DISTINCTCOUNT <= 10. A single bound produces a single comparison.
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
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

    /**
     * Strips and reparses a numeric string so it reaches SQL in plain notation: " 0012.50 " gives
     * 12.50 and 1E+3 gives 1000. Null stays null; non-numeric text throws NumberFormatException.
     */
    private static String toSqlNumber(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }
    /**
     * Bar variant of the WHERE builder. getValidValueFiltersBar rebinds the filters to the custom
     * date column, and the optional placeholders are not added. Instead of pivot and unit
     * conditions, it appends the year and month taken from a filter column.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClauseBar(BillListReportRequest request, boolean isList,
                                                                boolean isRowDetails) {
        StringBuilder whereClause = new StringBuilder();
        Map<String, String> definedValueFilters = new HashMap<>(isList
                ? (isRowDetails ? BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP
                : BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP)
                : (isRowDetails ? BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_ROW_DETAIL_MAP
                : BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP));

        if (request.getBillItemTypeFilter() != null) {
            List<String> aliases = request.getBillItemTypeFilter().getAliases();
            List<String> totalAliases = request.getBillItemTypeFilter().getTotalAliases();
            if(isRowDetails){
                totalAliases.forEach(totalAlias -> definedValueFilters.computeIfAbsent(aliases.get(totalAliases.indexOf(totalAlias)), f -> totalAlias));

            }else{
                aliases.forEach(alias -> definedValueFilters.computeIfAbsent(alias, f -> alias));

            }

        }
        List<ValueFilters> valueFilters = getValidValueFiltersBar(request, definedValueFilters);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(buildValueFilterCondition(valueFilter, definedValueFilters));
            }
        }

        // Only the first filter's column carries the "year-month" of the bar
        if (!valueFilters.isEmpty()){
            for (ValueFilters valueFilter : request.getValueFilters()) {
                String[] dateParts = valueFilter.getColumn().split("-");
                String year = dateParts[0];
                String month = dateParts[1];
                whereClause.append(!whereClause.isEmpty() ? AND : WHERE);
                // The column must split on a hyphen into numeric year and month parts; otherwise
                // indexing or parsing throws.
                whereClause.append(String.format(" YEAR = %s AND MONTH = %s", Integer.parseInt(year.strip()), Integer.parseInt(month)));
                break;
            }
        }
        return whereClause;
    }
    /**
     * Appends pivot date filters, meaning filters on columns outside the details value filter set.
     * They apply only in pivot mode with raw date columns, and only when every such column is one
     * of those raw columns. Columns are bracketed, so a raw column x becomes [x]. Numeric bounds
     * are converted as in getValidValueFilterReport, so a non-numeric unbracketed bound throws
     * NumberFormatException.
     */
    private static void pivotValueFilter(BillListReportRequest request, StringBuilder whereClause) {
        boolean isInternetFormat = Objects.nonNull(request.getCustomDateColumn()) && !BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn());

        List<ValueFilters> pivotValueFilters = !CollectionUtils.isEmpty(request.getValueFilters())
                ? new ArrayList<>(request.getValueFilters().stream()
                .filter(valueFilter -> !BILL_DETAILS_ORG_VALUE_FILTER_COLUMNS.contains(valueFilter.getColumn())).toList())
                : new ArrayList<>();
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())
                && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                && !CollectionUtils.isEmpty(pivotValueFilters)
                && new HashSet<>(request.getCustomRawDateColumnList()).containsAll(pivotValueFilters.stream()
                .map(ValueFilters::getColumn).toList())) {
            whereClause.append(!whereClause.isEmpty() ? AND : WHERE);
            for (int i = 0; i < pivotValueFilters.size(); i++) {
                ValueFilters valueFilter = pivotValueFilters.get(i);
                String column = "[" + valueFilter.getColumn() + "]";
                String min = Objects.nonNull(valueFilter.getMin()) && !valueFilter.getMin().matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*") && !valueFilter.getMin().matches(".*\\[\\d+\\].*")
                        ? (isInternetFormat ? ReportUtility.readableInternetSizeValueFilter(Double.valueOf(valueFilter.getMin()),request.getDataUnit(),request.getDigitsAfterFloatPoint()) : toSqlNumber(valueFilter.getMin())) : valueFilter.getMin();
                String max = Objects.nonNull(valueFilter.getMax()) && !valueFilter.getMax().matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*") && !valueFilter.getMax().matches(".*\\[\\d+\\].*")
                        ? (isInternetFormat ? ReportUtility.readableInternetSizeValueFilter(Double.valueOf(valueFilter.getMax()),request.getDataUnit(),request.getDigitsAfterFloatPoint()) : toSqlNumber(valueFilter.getMax())) : valueFilter.getMax();
                if (i > 0) {
                    whereClause.append(AND);
                }
                String clause;
                // A normal filter gives [x] BETWEEN min AND max. A negated filter without a max
                // gives [x] != min; any other negated filter uses NOT BETWEEN.
                if (!valueFilter.isNotPattern()) {
                    clause = String.format("%s %s %s %s %s", column, BETWEEN, min, AND, max);
                } else if (Objects.isNull(valueFilter.getMax())) {
                    clause = String.format("%s %s %s", column, " != ", min);
                } else {
                    clause = String.format("%s %s %s %s %s", column, NOT_BETWEEN, min, AND, max);
                }
                whereClause.append(clause);
            }
        }
    }
    /**
     * Turns one validated filter into a SQL condition by looking its column up in the map. For
     * example, cost with bounds 10 and 20 on a details page without row details gives BILLCOST
     * BETWEEN 10 AND 20, apart from padding. A negated filter with an empty max becomes a !=
     * comparison, and the negated form needs a non-null max.
     */
    public static String buildValueFilterCondition(ValueFilters valueFilter, Map<String, String> definedValueFilterMap) {
        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        String columnExpression;
        // The data limit column, matched case-insensitively, is multiplied by 1024. A null limit
        // is replaced by Integer.MAX_VALUE, 2147483647, so rows without a limit still compare as a
        // number.
        if (column.equalsIgnoreCase("datalimit")) {
            columnExpression = String.format("ISNULL(%s * 1024, %d)", definedValueFilterMap.get(column), Integer.MAX_VALUE);
        }
        else{
            columnExpression = definedValueFilterMap.get(column);
        }
        if (!valueFilter.isNotPattern()) {
            return String.format("%s %s %s %s %s", columnExpression, BETWEEN, min, AND, max);
        } else {
            if(valueFilter.getMax().isEmpty()){
                return String.format("%s != %s", columnExpression, min);
            }
            return String.format("%s %s %s %s %s", columnExpression, NOT_BETWEEN, min, AND, max);
        }
    }


            /**
             * Builds the single bill item warning entry, comparing the user's write permission
             * value with ADMINISTRATOR. Administrators get a question linking to the bill item
             * type definitions page, lower values get a text-only question, and higher values get
             * only the message.
             */
            public List<Map<String, Object>> buildWarnings(ResourceBundle bundle, Permission userPermission) {
                List<Map<String, Object>> warningList = new ArrayList<>();
                Map<String, Object> message = new HashMap<>();
                message.put("message", bundle.getString("bill_report_warning"));
                if (userPermission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    Map<String, String> question = new HashMap<>();
                    question.put("text", bundle.getString("bill_report_warning_detail"));
                    question.put("url", "/settings/bill-item-types/definitions");
                    message.put("question", question);
                } else if (userPermission.getWrite() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    Map<String, String> question = new HashMap<>();
                    question.put("text", bundle.getString("bill_report_item_warning"));
                    message.put("question", question);
                }
                warningList.add(message);
                return warningList;
            }
            /**
             * Discount warning counterpart. Lower permission values get a text-only question,
             * administrators get a question linking to the discount settings page, and higher
             * values get only the message.
             */
            public List<Map<String, Object>> buildCostWarnings(ResourceBundle bundle, Permission userPermission) {
                List<Map<String, Object>> warningList = new ArrayList<>();
                Map<String, Object> message = new HashMap<>();
                message.put("message", bundle.getString("bill_report_warning"));
                if (userPermission.getWrite() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    Map<String, String> question = new HashMap<>();
                    question.put("text", bundle.getString("bill_report_discount_warning_detail"));
                    message.put("question", question);
                } else if (userPermission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
                    Map<String, String> question = new HashMap<>();
                    question.put("text", bundle.getString("bill_report_discount_warning_detail_question"));
                    question.put("url", "/settings/discounts");
                    message.put("question", question);
                }
                warningList.add(message);
                return warningList;
            }
            /**
             * Chooses the warning kind by the class of the first row. Null or empty results, and
             * rows of other types, give null; otherwise the result is warningItem, warningCost or
             * null.
             */
            public String isWarning(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity,
                                    List<? extends ReportModel> billReportList) {
                if (CollectionUtils.isEmpty(billReportList)) {
                    return null;
                }
                if (billReportList.get(0) instanceof BillListReport) {
                    return isWarningBillList(request, reportMetaDataEntity, billReportList);
                } else if (billReportList.get(0) instanceof BillDetailReport) {
                    return isWaringBillDetail(request, reportMetaDataEntity,billReportList);
                }
                return null;
            }

            /**
             * Returns warningItem when any row reports type1 nulls and the breakdown is not
             * Billitem. Otherwise it returns warningCost when some row lacks a calculated cost or
             * difference while that column is at visible 1 in the metadata, and also at 1 in the
             * favourite when the favourite has parameters.
             */
            private String isWaringBillDetail(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity
                    ,List<? extends ReportModel> billReportList) {
                List<BillDetailReport> billDetailReports = billReportList.stream()
                        .map(BillDetailReport.class::cast)
                        .collect(Collectors.toCollection(ArrayList::new));

                // Loads the favourite report by the request's id; its parameters, when present,
                // hold a visibility list.
                FavouriteReport favouriteReport = favouriteReportService.show(request.getFavouriteReportId(), false, null);
                int calculatedCostFavVisible = 0;
                int calculatedDifFavVisible = 0;
                Map<String, Object> parameters = (Map<String, Object>) favouriteReport.getParameters();
                if (Objects.nonNull(favouriteReport.getParameters())) {
                    // The entries at positions 5 and 6 of the saved visibility list are read as
                    // the favourite's calculated cost and calculated difference settings. The list
                    // therefore needs at least seven entries, each with an integer visible value.
                    List<Map<String, Integer>> visibilityList = (List<Map<String, Integer>>) parameters.get("visibility");
                    Map<String, Integer> calCostVisibility = visibilityList.get(5);
                    calculatedCostFavVisible = calCostVisibility.get("visible");
                    Map<String, Integer> calculatedDifVisibility = visibilityList.get(6);
                    calculatedDifFavVisible = calculatedDifVisibility.get("visible");
                }

                // Item warning: some row has a positive type1 null count and the detail is not the
                // Billitem breakdown.
                boolean warningItem = billDetailReports.stream()
                        .anyMatch(billDetailReport -> Objects.nonNull(billDetailReport.getType1NullCheck()) && billDetailReport.getType1NullCheck() > 0)
                            && !"Billitem".equals(request.getDetail());

                Attribute calculatedCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("calculatedCost"))
                        .findAny().orElseGet(Attribute::new);
                // An index of -1 makes the matching warning condition below false.
                int calculatedCostIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedCostAttr);

                Attribute calculatedDifAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("calculatedDiff"))
                        .findAny().orElseGet(Attribute::new);
                int calculatedDifIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedDifAttr);

                // The cost warning needs a row with a null calculated cost, a calculated cost
                // attribute at visible 1, and either no favourite parameters or a favourite
                // setting of 1.
                boolean warningDiscountCost = billDetailReports.stream()
                        .anyMatch(billDetailReport -> Objects.isNull(billDetailReport.getCalculatedCost()))
                        && !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes())
                        && calculatedCostIdx != -1 && reportMetaDataEntity.getAttributes().get(calculatedCostIdx).getVisible() == 1
                        && (Objects.isNull(parameters)|| calculatedCostFavVisible == 1);

                boolean warningDiscountDif = billDetailReports.stream()
                        .anyMatch(billDetailReport -> Objects.isNull(billDetailReport.getCalculatedDiff()))
                        && !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes())
                        && calculatedDifIdx != -1 && reportMetaDataEntity.getAttributes().get(calculatedDifIdx).getVisible() == 1
                        && (Objects.isNull(parameters)|| calculatedDifFavVisible == 1);


                // The item warning takes precedence over the cost warning.
                if (warningItem) {
                    return "warningItem";
                }
                if(warningDiscountCost || warningDiscountDif) {
                    return "warningCost";
                }
                return null;
            }

            /**
             * Same decision as isWaringBillDetail, applied to BillListReport rows.
             */
            private String isWarningBillList(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity, List<? extends ReportModel> billListReportList) {
                List<BillListReport> billListReports = billListReportList.stream()
                        .map(BillListReport.class::cast)
                        .collect(Collectors.toCollection(ArrayList::new));

                FavouriteReport favouriteReport = favouriteReportService.show(request.getFavouriteReportId(), false, null);
                int calculatedCostFavVisible = 0;
                int calculatedDifFavVisible = 0;
                Map<String, Object> parameters = (Map<String, Object>) favouriteReport.getParameters();
                if (Objects.nonNull(favouriteReport.getParameters())) {
                    List<Map<String, Integer>> visibilityList = (List<Map<String, Integer>>) parameters.get("visibility");
                    Map<String, Integer> calCostVisibility = visibilityList.get(5);
                    calculatedCostFavVisible = calCostVisibility.get("visible");
                    Map<String, Integer> calculatedDifVisibility = visibilityList.get(6);
                    calculatedDifFavVisible = calculatedDifVisibility.get("visible");
                }

                boolean warningItem = billListReports.stream()
                        .anyMatch(billReport -> Objects.nonNull(billReport.getType1NullCheck()) && billReport.getType1NullCheck() > 0)
                        && !"Billitem".equals(request.getDetail());

                Attribute calculatedCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("calculatedCost"))
                        .findAny().orElseGet(Attribute::new);
                int calculatedCostIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedCostAttr);

                Attribute calculatedDifAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("calculatedDiff"))
                        .findAny().orElseGet(Attribute::new);
                int calculatedDifIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedDifAttr);

                boolean warningDiscountCost = billListReports.stream()
                        .anyMatch(billReport -> Objects.isNull(billReport.getCalculatedCost()))
                        && !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes())
                        && calculatedCostIdx != -1 && reportMetaDataEntity.getAttributes().get(calculatedCostIdx).getVisible() == 1
                        && (Objects.isNull(parameters)|| calculatedCostFavVisible == 1);

                boolean warningDiscountDif = billListReports.stream()
                        .anyMatch(billReport -> Objects.isNull(billReport.getCalculatedDiff()))
                        && !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes())
                        && calculatedDifIdx != -1 && reportMetaDataEntity.getAttributes().get(calculatedDifIdx).getVisible() == 1
                        && (Objects.isNull(parameters)|| calculatedDifFavVisible == 1);


                if (warningItem) {
                    return "warningItem";
                }
                if(warningDiscountCost || warningDiscountDif) {
                    return "warningCost";
                }
                return null;
            }

            /**
             * Company page title for the current breakdown; the three type levels share one title.
             * detail must be non-null, because a switch on a null string throws
             * NullPointerException. Unknown values give an empty string.
             */
            public String getCompanyMetaName(BillListReportRequest request, ResourceBundle bundle) {
        switch (request.getDetail()) {
            case BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE:
                return bundle.getString("bill_company_bill_item_type_breakdown");
            case BILL_ITEM_ROW_DETAIL_TYPE:
                return bundle.getString("bill_company_bill_item_breakdown");
            case LINE_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_company_line_type_breakdown");
            case TITLE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_company_title_breakdown");
            case USER_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_company_user_type_breakdown");
            case DATE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_company_bill_date_breakdown");
            default:
                return "";
        }
    }

    /**
     * Site page counterpart of getCompanyMetaName, with the same non-null requirement on detail.
     */
    public String getSiteMetaName(BillListReportRequest request, ResourceBundle bundle) {
        switch (request.getDetail()) {
            case BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE:
                return bundle.getString("bill_site_bill_item_type_breakdown");
            case BILL_ITEM_ROW_DETAIL_TYPE:
                return bundle.getString("bill_site_bill_item_breakdown");
            case LINE_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_site_line_type_breakdown");
            case TITLE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_site_title_breakdown");
            case USER_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_site_user_type_breakdown");
            case DATE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_site_bill_date_breakdown");
            default:
                return "";
        }
    }

    /**
     * Department page counterpart, with the same non-null requirement on detail.
     */
    public String getDepartmentMetaName(BillListReportRequest request, ResourceBundle bundle) {
        switch (request.getDetail()) {
            case BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE:
                return bundle.getString("bill_department_bill_item_type_breakdown");
            case BILL_ITEM_ROW_DETAIL_TYPE:
                return bundle.getString("bill_department_bill_item_breakdown");
            case LINE_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_department_line_type_breakdown");
            case TITLE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_department_title_breakdown");
            case USER_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_department_user_type_breakdown");
            case DATE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_department_bill_date_breakdown");
            default:
                return "";
        }
    }

    /**
     * Person page title. Without a breakdown it defers to the list or details title chosen by the
     * custom date column. Title and user type breakdowns have no person title and give an empty
     * string.
     */
    public String getPersonMetaName(BillListReportRequest request, ResourceBundle bundle, boolean isList) {
        if (request.getDetail() == null) {
            return isList ? getPersonListMetaName(request, bundle) : getPersonDetailsMetaName(request, bundle);
        }
        switch (request.getDetail()) {
            case BILL_ITEM_TYPE_1_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_2_ROW_DETAIL_TYPE:
            case BILL_ITEM_TYPE_3_ROW_DETAIL_TYPE:
                return bundle.getString("bill_person_bill_item_type_breakdown");
            case BILL_ITEM_ROW_DETAIL_TYPE:
                return bundle.getString("bill_person_bill_item_breakdown");
            case LINE_TYPE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_person_line_type_breakdown");
            case DATE_ROW_DETAIL_TYPE:
                return bundle.getString("bill_person_bill_date_breakdown");
            default:
                return "";
        }
    }

    /**
     * List page title when pivoting by date. It depends on the custom date column and falls back
     * to the plain person title when none is set. Columns outside the four list value columns give
     * an empty string.
     */
    public String getPersonListMetaName(BillListReportRequest request, ResourceBundle bundle) {
        if (!StringUtils.hasLength((request.getCustomDateColumn()))) {
            return bundle.getString("bill_list_person_meta_name");
        }
        switch (request.getCustomDateColumn()) {
            case BILL_COUNT_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_count_date_meta_name");
            case COST_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_cost_date_meta_name");
            case CALCULATED_COST_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_discounted_cost_date_meta_name");
            case CALCULATED_DIFF_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_diff_date_meta_name");
            default:
                return "";
        }
    }

    /**
     * Details page title, covering every details pivot column plus the item cost and limit
     * columns.
     */
    public String getPersonDetailsMetaName(BillListReportRequest request, ResourceBundle bundle) {
        if (!StringUtils.hasLength((request.getCustomDateColumn()))) {
            return bundle.getString("bill_list_person_meta_name");
        }
        switch (request.getCustomDateColumn()) {
            case BILL_COUNT_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_count_date_meta_name");
            case COST_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_cost_date_meta_name");
            case CALCULATED_COST_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_discounted_cost_date_meta_name");
            case CALCULATED_DIFF_DETAIL_ORG:
                return bundle.getString("bill_list_company_bill_diff_date_meta_name");
            case INTER_COMPANY_DETAIL_ORG:
                return bundle.getString("bill_detail_person_inter_company_meta_name");
            case DOMESTIC_CALL_DETAIL_ORG:
                return bundle.getString("bill_detail_person_domestic_call_meta_name");
            case DOMESTIC_SMS_DETAIL_ORG:
                return bundle.getString("bill_detail_person_domestic_sms_meta_name");
            case DOMESTIC_INTERNET_DETAIL_ORG:
                return bundle.getString("bill_detail_person_domestic_internet_meta_name");
            case ROAMING_CALL_DETAIL_ORG:
                return bundle.getString("bill_detail_person_roaming_call_meta_name");
            case ROAMING_SMS_DETAIL_ORG:
                return bundle.getString("bill_detail_person_roaming_sms_meta_name");
            case ROAMING_INTERNET_DETAIL_ORG:
                return bundle.getString("bill_detail_person_roaming_internet_meta_name");
            case DAYS_ABROAD_DETAIL_ORG:
                return bundle.getString("bill_detail_person_days_abroad_meta_name");
            case ABROAD_CALL_DETAIL_ORG:
                return bundle.getString("bill_detail_person_abroad_call_meta_name");
            case ABROAD_SMS_DETAIL_ORG:
                return bundle.getString("bill_detail_person_abroad_sms_meta_name");
            case ITEM_COST_DETAIL_ORG:
                return bundle.getString("bill_detail_person_item_cost_meta_name");
            case ITEM_DISCOUNTED_COST_DETAIL_ORG:
                return bundle.getString("bill_detail_person_item_discounted_cost_meta_name");
            case DATA_LIMIT_DETAIL_PERSON:
                return bundle.getString("bill_detail_person_data_limit_meta_name");
            case VOICE_LIMIT_DETAIL_PERSON:
                return bundle.getString("bill_detail_person_voice_limit_meta_name");
            default:
                return "";
        }
    }

    /**
     * Formats start and end as localized dates joined by a bar. Explicit request dates win, and
     * the first entry of dateRanges fills any missing end.
     */
    public static String formattedDateRange(BillListReportRequest request, User user) {
        List<DateRange> dateRanges = request.getDateRanges();
        String startDate = request.getDateStart();
        String endDate = request.getDateEnd();
        if (dateRanges != null && !dateRanges.isEmpty()) {
            startDate = startDate != null ? startDate : dateRanges.get(0).getStartDate();
            endDate = endDate != null ? endDate : dateRanges.get(0).getEndDate();
        }
        return ReportHelper.getLocalizedDate(startDate, new Locale(user.getLocale())) + " | " +
                ReportHelper.getLocalizedDate(endDate, new Locale(user.getLocale()));
    }
    /**
     * Finds the smallest and largest values across all rows' date pivot maps. It compares a
     * normalised number but returns the original objects, so their display text is kept. With no
     * values, both entries are null.
     */
    public static <T> Map<String, Object> getHeatMapMinMaxValues(List<T> reportList,
                                                                 Function<T, Map<String, Object>> datePivotExtractor) {
        List<Object> allValues = reportList.stream().map(datePivotExtractor).filter(Objects::nonNull)
                .flatMap(map -> map.values().stream()).filter(Objects::nonNull).toList();

        // Brings durations (hh:mm:ss / mm:ss) and data sizes (KB/MB/GB) to a common scale for comparison
        ToDoubleFunction<Object> normalizer = val -> {
            String str = val.toString().trim();
            try {
                // Times with colons are converted to seconds: 01:02:03 gives 3723 and 02:30 gives
                // 150.
                if (str.contains(":")) {
                    String[] p = str.split(":");
                    return p.length == 3 ? Double.parseDouble(p[0]) * 3600 + Double.parseDouble(p[1]) * 60 + Double.parseDouble(p[2])
                            : Double.parseDouble(p[0]) * 60 + Double.parseDouble(p[1]);
                }
                // Other text keeps only digits and dots (commas are removed), then scales by unit:
                // 1.5 GB gives 1572864, 12.5 MB gives 12800, and text without GB or MB is taken as
                // is. Text that still fails to parse ranks as 0.
                double base = Double.parseDouble(str.replace(",", "").replaceAll("[^0-9.]", ""));
                if (str.toUpperCase().contains("GB")) return base * 1024 * 1024;
                if (str.toUpperCase().contains("MB")) return base * 1024;
                return base;
            } catch (Exception e) {
                return 0.0;
            }
        };

        Object minValue = allValues.stream().min(Comparator.comparingDouble(normalizer)).orElse(null);
        Object maxValue = allValues.stream().max(Comparator.comparingDouble(normalizer)).orElse(null);

        Map<String, Object> minMaxValues = new HashMap<>();
        minMaxValues.put("minValue", minValue);
        minMaxValues.put("maxValue", maxValue);
        return minMaxValues;
    }

 /**
  * Inner class, created with new on each call to setAppLevelAdjustments, that reads the enclosing
  * instance's billTypesService and reportUtility. It turns the selected bill item type values into
  * SQL select expressions, aggregations, aliases, localized names and optional count joins. It
  * stores them on the request as a BillItemTypeFilter and appends one attribute per alias to the
  * metadata. Its lists only grow, so one instance must not serve two requests.
  */
 @Service
public class BillTypeProcessor {
    /**
     * Space-padded SQL fragments, like the outer constants, used to build the select expressions.
     */
    private static final String COUNT = " COUNT(";
    private static final String SUM = " SUM(";
    private static final String CASE_WHEN = " CASE WHEN ";
    /**
     * Working lists. typeColumns holds inner select expressions, agg their outer aggregations,
     * aliases and totalAliases the column names at row and total level, names the header texts,
     * and the two join lists the optional count joins with and without the bill date. Each added
     * column grows aliases, totalAliases, agg, typeColumns, names and both join lists by one
     * entry.
     */
    private final List<String> typeColumns = new ArrayList<>();
    private final List<String> agg = new ArrayList<>();
    private final List<String> totalAliases = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<String> tooltips = new ArrayList<>();
    private final List<String> joinsWoBillDate = new ArrayList<>();
    private final List<String> joinsWithBillDate = new ArrayList<>();
    /**
     * Per type level (0, 1, 2 for type1 to type3), the SQL conditions for each selected value in
     * request order. The map itself is immutable, but initializeTypeColumns fills its lists.
     */
    private final Map<Integer, List<String>> typeColumnsMap = Map.of(
            0, new ArrayList<>(),
            1, new ArrayList<>(),
            2, new ArrayList<>()
    );

    /**
     * Columns are added only when there is a type 1-3 filter and no custom date column.
     * Per-combination cost columns are used when no single bill item is chosen and either types in
     * columns are requested or some level has exactly one value; otherwise there is one combined
     * item column. Count columns follow for organization pages with all lines included. In every
     * case the itemCost and itemDiscountedCost attributes get visible code 3.
     */
    public void processRequest(ReportMetaDataEntity reportMetaDataEntity, BillListReportRequest request, User user,boolean isPerson) {
        if (request.getHasType123Filter() && request.getCustomDateColumn() == null) {
            initializeTypeColumns(request);
            if (!Objects.nonNull(request.getBillItem()) && (Objects.nonNull(request.getShowTypesInColumns())
                    && request.getShowTypesInColumns()
                    || typeColumnsMap.get(0).size() == 1 ||typeColumnsMap.get(1).size() == 1 ||typeColumnsMap.get(2).size() == 1)) {
                processTypeColumns(request, user);
            }else{
                recreateItemBillCost(user);
            }
            if(Objects.nonNull(request.getIncludeAllLines()) && request.getIncludeAllLines() && !isPerson){
                processSelectBillCount(request, reportMetaDataEntity, user);
            }
            // The request and metadata are updated only inside this branch; without a type filter,
            // no dynamic columns exist.
            rebuildRequestMetaData(reportMetaDataEntity, request, user);
        }
        Attribute itemCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim()
                .equals(ITEM_COST_DETAIL_ORG)).findAny().orElseGet(Attribute::new);
        itemCostAttr.setVisible(3);
        Attribute itemDiscountedCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim()
                .equals(ITEM_DISCOUNTED_COST_DETAIL_ORG)).findAny().orElseGet(Attribute::new);
        itemDiscountedCostAttr.setVisible(3);
    }

    /**
     * Builds one condition per selected type value per level.
     */
    private void initializeTypeColumns(BillListReportRequest request) {
        for (int i = 0; i < 3; i++) {
            List<Short> typeValues = getRequestTypeValue(request, i);
            if (Objects.nonNull(typeValues)) {
                for (Short s : typeValues) {
                    short type = s;
                    // Value 0 also accepts a null type: type1 values [0, 7] give (BIT.TYPE1 IN (
                    // 0) OR BIT.TYPE1 IS NULL) and (BIT.TYPE1 IN ( 7) ).
                    typeColumnsMap.get(i).add(" (BIT.TYPE" + (i + 1) + " IN ( " + type + ") " + (type == 0 ? " OR BIT.TYPE" + (i + 1) + " IS NULL) " : ") "));
                }
            }
        }
    }
    /**
     * Adds bill count columns. With a single bill item chosen, or with two levels each holding
     * more than one value, it builds one itemBillCount column from the combined condition.
     * Otherwise it builds one itemBillCount column per combination of selected values, named after
     * the type texts.
     */
    private void processSelectBillCount(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if(Objects.nonNull(request.getBillItem())
                || (typeColumnsMap.get(0).size() > 1 && typeColumnsMap.get(1).size() > 1)
                || (typeColumnsMap.get(0).size() > 1 && typeColumnsMap.get(2).size() > 1)
                || (typeColumnsMap.get(1).size() > 1 && typeColumnsMap.get(2).size() > 1)){
            // Values within a level are joined with OR and levels with AND: type1 [2, 5] with
            // type3 [1] gives ((type1 is 2) OR (type1 is 5)) AND ((type3 is 1)).
            String combinedTypeColumns = typeColumnsMap.values().stream()
                    .filter(list -> !list.isEmpty())
                    .map(list -> " (" + String.join(OR, list) + ") ")
                    .collect(Collectors.joining(AND));
            // For each grouped inner row, the expression yields 1 when at least one bill item
            // matches and 0 otherwise, and the aggregation sums those flags. For instance, three
            // rows of which two contain a match sum to 2.
            typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + combinedTypeColumns + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount ");
            agg.add(SUM + "itemBillCount) ");
            totalAliases.add("total_itemBillCount");
            aliases.add("itemBillCount");
            names.add(bundle.getString("bill_detail_company_header_item_selected_bill_count"));
            tooltips.add(bundle.getString("bill_detail_company_tooltip_item_selected_bill_count"));

            // The empty alias gives the join name BIC and the unsuffixed total_itemBillCount
            // column.
            String[] join = delegateBillItemCount(request, reportMetaDataEntity, combinedTypeColumns,"");
            joinsWithBillDate.add(join[0]);
            joinsWoBillDate.add(join[1]);
        }else {
            // Type item lists from billTypesService supply the texts for the column names.
            List<List<Map<String, Object>>> typeItems = List.of(
                    billTypesService.getType1Items(),
                    billTypesService.getType2Items(),
                    billTypesService.getType3Items()
            );
            // This fixed suffix is appended to the type texts of each per-combination count
            // column, whereas the single combined column takes its name and tooltip from the
            // bundle.
            String count = " Kalemi İçeren Fatura Sayısı";
            if (!typeColumnsMap.get(0).isEmpty()) {
                for (String type1Column : typeColumnsMap.get(0)) {
                    // indexOf recovers this condition's position in the request's type list.
                    // Duplicate type values produce equal conditions, which resolve to the first
                    // position.
                    int type1Idx = typeColumnsMap.get(0).indexOf(type1Column);
                    if (typeColumnsMap.get(1).isEmpty() && typeColumnsMap.get(2).isEmpty()) {
                        // Aliases join the selected type values with underscores; for example,
                        // type1 4 with type2 9 gives itemBillCount_4_9 and
                        // total_itemBillCount_4_9.
                        String alias = String.valueOf(request.getType1().get(type1Idx));
                        typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + type1Column + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount_" + alias);
                        agg.add(SUM + "itemBillCount_" + alias + ") ");
                        totalAliases.add("total_itemBillCount_" + alias);
                        aliases.add("itemBillCount_" + alias);
                        names.add(getCostText(typeItems, request, 0, type1Idx, count));
                        tooltips.add("");
                        tooltips.add("");
                        String[] join = delegateBillItemCount(request, reportMetaDataEntity, type1Column,alias);
                        this.joinsWithBillDate.add(join[0]);
                        this.joinsWoBillDate.add(join[1]);
                    } else {
                        for (String type2Column : typeColumnsMap.get(1)) {
                            int type2Idx = typeColumnsMap.get(1).indexOf(type2Column);
                            if (typeColumnsMap.get(2).isEmpty()) {
                                String alias = String.valueOf(request.getType1().get(type1Idx)) + "_" + request.getType2().get(type2Idx);
                                typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + type1Column + AND + type2Column + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount_" + alias);
                                agg.add(SUM + "itemBillCount_" + alias + ") ");
                                totalAliases.add("total_itemBillCount_" + alias);
                                aliases.add("itemBillCount_" + alias);
                                names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, count));
                                tooltips.add("");
                                tooltips.add("");
                                String[] join = delegateBillItemCount(request, reportMetaDataEntity, type1Column + AND + type2Column,alias);
                                this.joinsWithBillDate.add(join[0]);
                                this.joinsWoBillDate.add(join[1]);
                            } else {
                                for (String type3Column : typeColumnsMap.get(2)) {
                                    int type3Idx = typeColumnsMap.get(2).indexOf(type3Column);
                                    String alias = String.valueOf(request.getType1().get(type1Idx)) + "_" + request.getType2().get(type2Idx) + "_" + request.getType3().get(type3Idx);
                                    typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + type1Column + AND + type2Column + AND + type3Column + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount_" + alias);
                                    agg.add(SUM + "itemBillCount_" + alias + ") ");
                                    totalAliases.add("total_itemBillCount_" + alias);
                                    aliases.add("itemBillCount_" + alias);
                                    names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx,count));
                                    tooltips.add("");
                                    tooltips.add("");
                                    String[] join = delegateBillItemCount(request, reportMetaDataEntity, type1Column + AND + type2Column + AND + type3Column,alias);
                                    this.joinsWithBillDate.add(join[0]);
                                    this.joinsWoBillDate.add(join[1]);
                                }
                            }
                        }
                    }
                }
            } else if (!typeColumnsMap.get(1).isEmpty()) {
                // Without type1 values, the same nesting starts at type2, and without those at
                // type3.
                for (String type2Column : typeColumnsMap.get(1)) {
                    int type2Idx = typeColumnsMap.get(1).indexOf(type2Column);
                    if (typeColumnsMap.get(2).isEmpty()) {
                        String alias = String.valueOf(request.getType2().get(type2Idx));
                        typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + type2Column + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount_" + alias);
                        agg.add(SUM + "itemBillCount_" + alias + ") ");
                        totalAliases.add("total_itemBillCount_" + alias);
                        aliases.add("itemBillCount_" + alias);
                        names.add(getCostText(typeItems, request, 1, type2Idx, count));
                        tooltips.add("");
                        tooltips.add("");
                        String[] join = delegateBillItemCount(request, reportMetaDataEntity, type2Column,alias);
                        this.joinsWithBillDate.add(join[0]);
                        this.joinsWoBillDate.add(join[1]);
                    } else {
                        for (String type3Column : typeColumnsMap.get(2)) {
                            int type3Idx = typeColumnsMap.get(2).indexOf(type3Column);
                            String alias = String.valueOf(request.getType2().get(type2Idx)) + "_" + request.getType3().get(type3Idx);
                            typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + type2Column + AND + type3Column + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount_" + alias);
                            agg.add(SUM + "itemBillCount_" + alias + ") ");
                            totalAliases.add("total_itemBillCount_" + alias);
                            aliases.add("itemBillCount_" + alias);
                            names.add(getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, count));
                            tooltips.add("");
                            tooltips.add("");
                            String[] join = delegateBillItemCount(request, reportMetaDataEntity, type2Column + AND + type3Column,alias);
                            this.joinsWithBillDate.add(join[0]);
                            this.joinsWoBillDate.add(join[1]);
                        }
                    }
                }
            } else if (!typeColumnsMap.get(2).isEmpty()) {
                for (String type3Column : typeColumnsMap.get(2)) {
                    int type3Idx = typeColumnsMap.get(2).indexOf(type3Column);
                    String alias = String.valueOf(request.getType3().get(type3Idx));
                    typeColumns.add(CASE_WHEN + " (" + SUM + CASE_WHEN + type3Column + " THEN 1 END)) > 0 THEN 1 ELSE 0 END AS itemBillCount_" + alias);
                    agg.add(SUM + "itemBillCount_" + alias + ") ");
                    totalAliases.add("total_itemBillCount_" + alias);
                    aliases.add("itemBillCount_" + alias);
                    names.add(getCostText(typeItems, request, 2, type3Idx, count));
                    tooltips.add("");
                    tooltips.add("");
                    String[] join = delegateBillItemCount(request, reportMetaDataEntity, type3Column,alias);
                    this.joinsWithBillDate.add(join[0]);
                    this.joinsWoBillDate.add(join[1]);
                }
            }
        }
    }
    /**
     * Adds four cost columns per combination of selected type values, nesting the type1, type2 and
     * type3 loops from the first non-empty level. When two levels each have more than one value,
     * the cross product is not built and the single combined item column is used instead.
     */
    private void processTypeColumns(BillListReportRequest request, User user) {
        List<List<Map<String, Object>>> typeItems = List.of(
                billTypesService.getType1Items(),
                billTypesService.getType2Items(),
                billTypesService.getType3Items()
        );

        if ((typeColumnsMap.get(0).size() > 1 && typeColumnsMap.get(1).size() > 1)
                || (typeColumnsMap.get(0).size() > 1 && typeColumnsMap.get(2).size() > 1)
                || (typeColumnsMap.get(1).size() > 1 && typeColumnsMap.get(2).size() > 1)) {
            recreateItemBillCost(user);
            return;
        }
        // Fixed suffixes appended to the type texts for the cost and discounted cost headers.
        String cost = " Tutarı";
        String discountedCost = " İndirimli";
        if (!typeColumnsMap.get(0).isEmpty()) {
            for (String type1Column : typeColumnsMap.get(0)) {
                int type1Idx = typeColumnsMap.get(0).indexOf(type1Column);
                if (typeColumnsMap.get(1).isEmpty() && typeColumnsMap.get(2).isEmpty()) {
                    String alias = String.valueOf(request.getType1().get(type1Idx));
                    // Each combination yields four sums over matching bill items: cost, discounted
                    // cost, non-negative costs and negative costs. Item costs 10, -3 and 5 give
                    // cost 12, p_cost 15 and n_cost -3.
                    typeColumns.add(SUM + CASE_WHEN + type1Column + " THEN BI.COST END) AS cost_" + alias);
                    typeColumns.add(SUM + CASE_WHEN + type1Column + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
                    typeColumns.add(SUM + CASE_WHEN + type1Column + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
                    typeColumns.add(SUM + CASE_WHEN + type1Column + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
                    agg.add(SUM + "cost_" + alias + ") ");
                    agg.add(SUM + "discounted_cost_" + alias + ") ");
                    agg.add(SUM + "p_cost_" + alias + ") ");
                    agg.add(SUM + "n_cost_" + alias + ") ");
                    totalAliases.add("total_cost_" + alias);
                    totalAliases.add("total_discounted_cost_" + alias);
                    totalAliases.add("total_p_cost_" + alias);
                    totalAliases.add("total_n_cost_" + alias);
                    aliases.add("cost_" + alias);
                    aliases.add("discounted_cost_" + alias);
                    aliases.add("p_cost_" + alias);
                    aliases.add("n_cost_" + alias);
                    names.add(getCostText(typeItems, request, 0, type1Idx, cost));
                    names.add(getCostText(typeItems, request, 0, type1Idx, discountedCost));
                    names.add(getCostText(typeItems, request, 0, type1Idx, cost));
                    names.add(getCostText(typeItems, request, 0, type1Idx, discountedCost));
                    tooltips.add("");
                    tooltips.add("");
                    tooltips.add("");
                    tooltips.add("");
                    // Empty joins keep both join lists aligned with the four aliases just added,
                    // since cost columns need no extra join.
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                } else {
                    for (String type2Column : typeColumnsMap.get(1)) {
                        int type2Idx = typeColumnsMap.get(1).indexOf(type2Column);
                        if (typeColumnsMap.get(2).isEmpty()) {
                            // Nested combination: the alias is the type1 value then the type2
                            // value, joined by an underscore, and the two conditions are joined
                            // with AND.
                            String alias = String.valueOf(request.getType1().get(type1Idx)) + "_" + request.getType2().get(type2Idx);
                            typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + " THEN BI.COST END) AS cost_" + alias);
                            typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
                            typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
                            typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
                            agg.add(SUM + "cost_" + alias + ") ");
                            agg.add(SUM + "discounted_cost_" + alias + ") ");
                            agg.add(SUM + "p_cost_" + alias + ") ");
                            agg.add(SUM + "n_cost_" + alias + ") ");
                            totalAliases.add("total_cost_" + alias);
                            totalAliases.add("total_discounted_cost_" + alias);
                            totalAliases.add("total_p_cost_" + alias);
                            totalAliases.add("total_n_cost_" + alias);
                            aliases.add("cost_" + alias);
                            aliases.add("discounted_cost_" + alias);
                            aliases.add("p_cost_" + alias);
                            aliases.add("n_cost_" + alias);
                            names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, cost));
                            names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, discountedCost));
                            names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, cost));
                            names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, discountedCost));
                            tooltips.add("");
                            tooltips.add("");
                            tooltips.add("");
                            tooltips.add("");
                            this.joinsWoBillDate.add("");
                            this.joinsWithBillDate.add("");
                            this.joinsWoBillDate.add("");
                            this.joinsWithBillDate.add("");
                            this.joinsWoBillDate.add("");
                            this.joinsWithBillDate.add("");
                            this.joinsWoBillDate.add("");
                            this.joinsWithBillDate.add("");
                        } else {
                            for (String type3Column : typeColumnsMap.get(2)) {
                                int type3Idx = typeColumnsMap.get(2).indexOf(type3Column);
                                String alias = String.valueOf(request.getType1().get(type1Idx)) + "_" + request.getType2().get(type2Idx) + "_" + request.getType3().get(type3Idx);
                                typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + AND + type3Column + " THEN BI.COST END) AS cost_" + alias);
                                typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + AND + type3Column + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
                                typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + AND + type3Column + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
                                typeColumns.add(SUM + CASE_WHEN + type1Column + AND + type2Column + AND + type3Column + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
                                agg.add(SUM + "cost_" + alias + ") ");
                                agg.add(SUM + "discounted_cost_" + alias + ") ");
                                agg.add(SUM + "p_cost_" + alias + ") ");
                                agg.add(SUM + "n_cost_" + alias + ") ");
                                totalAliases.add("total_cost_" + alias);
                                totalAliases.add("total_discounted_cost_" + alias);
                                totalAliases.add("total_p_cost_" + alias);
                                totalAliases.add("total_n_cost_" + alias);
                                aliases.add("cost_" + alias);
                                aliases.add("discounted_cost_" + alias);
                                aliases.add("p_cost_" + alias);
                                aliases.add("n_cost_" + alias);
                                names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, cost));
                                names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, discountedCost));
                                names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, cost));
                                names.add(getCostText(typeItems, request, 0, type1Idx, " ") + getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, discountedCost));
                                tooltips.add("");
                                tooltips.add("");
                                tooltips.add("");
                                tooltips.add("");
                                this.joinsWoBillDate.add("");
                                this.joinsWithBillDate.add("");
                                this.joinsWoBillDate.add("");
                                this.joinsWithBillDate.add("");
                                this.joinsWoBillDate.add("");
                                this.joinsWithBillDate.add("");
                                this.joinsWoBillDate.add("");
                                this.joinsWithBillDate.add("");
                            }
                        }
                    }
                }
            }
        } else if (!typeColumnsMap.get(1).isEmpty()) {
            // Same four-column pattern, starting at type2 when no type1 values were selected.
            for (String type2Column : typeColumnsMap.get(1)) {
                int type2Idx = typeColumnsMap.get(1).indexOf(type2Column);
                if (typeColumnsMap.get(2).isEmpty()) {
                    String alias = String.valueOf(request.getType2().get(type2Idx));
                    typeColumns.add(SUM + CASE_WHEN + type2Column + " THEN BI.COST END) AS cost_" + alias);
                    typeColumns.add(SUM + CASE_WHEN + type2Column + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
                    typeColumns.add(SUM + CASE_WHEN + type2Column + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
                    typeColumns.add(SUM + CASE_WHEN + type2Column + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
                    agg.add(SUM + "cost_" + alias + ") ");
                    agg.add(SUM + "discounted_cost_" + alias + ") ");
                    agg.add(SUM + "p_cost_" + alias + ") ");
                    agg.add(SUM + "n_cost_" + alias + ") ");
                    totalAliases.add("total_cost_" + alias);
                    totalAliases.add("total_discounted_cost_" + alias);
                    totalAliases.add("total_p_cost_" + alias);
                    totalAliases.add("total_n_cost_" + alias);
                    aliases.add("cost_" + alias);
                    aliases.add("discounted_cost_" + alias);
                    aliases.add("p_cost_" + alias);
                    aliases.add("n_cost_" + alias);
                    names.add(getCostText(typeItems, request, 1, type2Idx, cost));
                    names.add(getCostText(typeItems, request, 1, type2Idx, discountedCost));
                    names.add(getCostText(typeItems, request, 1, type2Idx, cost));
                    names.add(getCostText(typeItems, request, 1, type2Idx, discountedCost));
                    tooltips.add("");
                    tooltips.add("");
                    tooltips.add("");
                    tooltips.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                    this.joinsWoBillDate.add("");
                    this.joinsWithBillDate.add("");
                } else {
                    for (String type3Column : typeColumnsMap.get(2)) {
                        int type3Idx = typeColumnsMap.get(2).indexOf(type3Column);
                        String alias = String.valueOf(request.getType2().get(type2Idx)) + "_" + request.getType3().get(type3Idx);
                        typeColumns.add(SUM + CASE_WHEN + type2Column + AND + type3Column + " THEN BI.COST END) AS cost_" + alias);
                        typeColumns.add(SUM + CASE_WHEN + type2Column + AND + type3Column + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
                        typeColumns.add(SUM + CASE_WHEN + type2Column + AND + type3Column + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
                        typeColumns.add(SUM + CASE_WHEN + type2Column + AND + type3Column + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
                        agg.add(SUM + "cost_" + alias + ") ");
                        agg.add(SUM + "discounted_cost_" + alias + ") ");
                        agg.add(SUM + "p_cost_" + alias + ") ");
                        agg.add(SUM + "n_cost_" + alias + ") ");
                        totalAliases.add("total_cost_" + alias);
                        totalAliases.add("total_discounted_cost_" + alias);
                        totalAliases.add("total_p_cost_" + alias);
                        totalAliases.add("total_n_cost_" + alias);
                        aliases.add("cost_" + alias);
                        aliases.add("discounted_cost_" + alias);
                        aliases.add("p_cost_" + alias);
                        aliases.add("n_cost_" + alias);
                        names.add(getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, cost));
                        names.add(getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, discountedCost));
                        names.add(getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, cost));
                        names.add(getCostText(typeItems, request, 1, type2Idx, " ") + getCostText(typeItems, request, 2, type3Idx, discountedCost));
                        tooltips.add("");
                        tooltips.add("");
                        tooltips.add("");
                        tooltips.add("");
                        this.joinsWoBillDate.add("");
                        this.joinsWithBillDate.add("");
                        this.joinsWoBillDate.add("");
                        this.joinsWithBillDate.add("");
                        this.joinsWoBillDate.add("");
                        this.joinsWithBillDate.add("");
                        this.joinsWoBillDate.add("");
                        this.joinsWithBillDate.add("");
                    }
                }
            }
        } else if (!typeColumnsMap.get(2).isEmpty()) {
            for (String type3Column : typeColumnsMap.get(2)) {
                int type3Idx = typeColumnsMap.get(2).indexOf(type3Column);
                String alias = String.valueOf(request.getType3().get(type3Idx));
                typeColumns.add(SUM + CASE_WHEN + type3Column + " THEN BI.COST END) AS cost_" + alias);
                typeColumns.add(SUM + CASE_WHEN + type3Column + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
                typeColumns.add(SUM + CASE_WHEN + type3Column + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
                typeColumns.add(SUM + CASE_WHEN + type3Column + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
                agg.add(SUM + "cost_" + alias + ") ");
                agg.add(SUM + "discounted_cost_" + alias + ") ");
                agg.add(SUM + "p_cost_" + alias + ") ");
                agg.add(SUM + "n_cost_" + alias + ") ");
                totalAliases.add("total_cost_" + alias);
                totalAliases.add("total_discounted_cost_" + alias);
                totalAliases.add("total_p_cost_" + alias);
                totalAliases.add("total_n_cost_" + alias);
                aliases.add("cost_" + alias);
                aliases.add("discounted_cost_" + alias);
                aliases.add("p_cost_" + alias);
                aliases.add("n_cost_" + alias);
                names.add(getCostText(typeItems, request, 2, type3Idx, cost));
                names.add(getCostText(typeItems, request, 2, type3Idx, discountedCost));
                names.add(getCostText(typeItems, request, 2, type3Idx, cost));
                names.add(getCostText(typeItems, request, 2, type3Idx, discountedCost));
                tooltips.add("");
                tooltips.add("");
                tooltips.add("");
                tooltips.add("");
                this.joinsWoBillDate.add("");
                this.joinsWithBillDate.add("");
                this.joinsWoBillDate.add("");
                this.joinsWithBillDate.add("");
                this.joinsWoBillDate.add("");
                this.joinsWithBillDate.add("");
                this.joinsWoBillDate.add("");
                this.joinsWithBillDate.add("");
            }
        }
    }

    /**
     * Adds the four cost columns under the alias item for all selected values together. It uses
     * the combined OR/AND condition and takes headers and tooltips from the user's bundle.
     */
    private void recreateItemBillCost(User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String alias = "item";
        // Value conditions within one level are joined with OR and levels with AND, so an item
        // must match at least one selected value of every filtered level.
        String combinedTypeColumns = typeColumnsMap.values().stream()
                .filter(list -> !list.isEmpty())
                .map(list -> " (" + String.join(OR, list) + ") ")
                .collect(Collectors.joining(AND));
        typeColumns.add(SUM + CASE_WHEN + combinedTypeColumns + " THEN BI.COST END) AS cost_" + alias);
        typeColumns.add(SUM + CASE_WHEN + combinedTypeColumns + " THEN BI.DISCOUNTEDCOST END) AS discounted_cost_" + alias);
        typeColumns.add(SUM + CASE_WHEN + combinedTypeColumns + " THEN CASE WHEN BI.COST >= 0 THEN BI.COST END END) AS p_cost_" + alias);
        typeColumns.add(SUM + CASE_WHEN + combinedTypeColumns + " THEN CASE WHEN BI.COST < 0 THEN BI.COST END END) AS n_cost_" + alias);
        agg.add(SUM + "cost_" + alias + ") ");
        agg.add(SUM + "discounted_cost_" + alias + ") ");
        agg.add(SUM + "p_cost_" + alias + ") ");
        agg.add(SUM + "n_cost_" + alias + ") ");
        totalAliases.add("total_cost_" + alias);
        totalAliases.add("total_discounted_cost_" + alias);
        totalAliases.add("total_p_cost_" + alias);
        totalAliases.add("total_n_cost_" + alias);
        aliases.add("cost_" + alias);
        aliases.add("discounted_cost_" + alias);
        aliases.add("p_cost_" + alias);
        aliases.add("n_cost_" + alias);
        names.add(bundle.getString("bill_detail_company_header_item_cost"));
        names.add(bundle.getString("bill_detail_company_header_item_discounted_cost"));
        names.add(bundle.getString("bill_detail_company_header_item_cost"));
        names.add(bundle.getString("bill_detail_company_header_item_discounted_cost"));
        tooltips.add(bundle.getString("bill_detail_company_tooltip_item_cost"));
        tooltips.add(bundle.getString("bill_detail_company_tooltip_item_discounted_cost"));
        tooltips.add(bundle.getString("bill_detail_company_tooltip_item_cost"));
        tooltips.add(bundle.getString("bill_detail_company_tooltip_item_discounted_cost"));
        this.joinsWoBillDate.add("");
        this.joinsWithBillDate.add("");
        this.joinsWoBillDate.add("");
        this.joinsWithBillDate.add("");
        this.joinsWoBillDate.add("");
        this.joinsWithBillDate.add("");
        this.joinsWoBillDate.add("");
        this.joinsWithBillDate.add("");
    }

    /**
     * Maps level 0, 1 and 2 to the request's type1, type2 and type3 lists; any other index throws
     * IllegalArgumentException.
     */
    private List<Short> getRequestTypeValue(BillListReportRequest request, int index) {
        switch (index) {
            case 0:
                return request.getType1();
            case 1:
                return request.getType2();
            case 2:
                return request.getType3();
            default:
                throw new IllegalArgumentException("Invalid type index");
        }
    }

    /**
     * Looks up the display text of the type value at this level and position by comparing the
     * string form of each item's value with it, then appends the suffix. With no match the result
     * is only the suffix; an item without a value throws NullPointerException.
     */
    private String getCostText(List<List<Map<String, Object>>> typeItems, BillListReportRequest request, int level, int index, String suffix) {
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> item : typeItems.get(level)) {
            if (item.get("value").toString().equals(String.valueOf(getRequestTypeValue(request, level).get(index)))) {
                text.append(item.get("text"));
                break;
            }
        }
        return text.append(suffix).toString();
    }

    /**
     * Builds a LEFT JOIN fragment wrapping two nested SELECT DISTINCT subqueries over Lines,
     * BillItems and BillItemTypes with NOLOCK hints. The joinOnColumns text must close both
     * subqueries and supply the alias and ON clause, as delegateBillItemCount does with ) A) BIC.
     */
    public static String buildDynamicJoinBillItemCountQuery(
            String outerColumns,
            String innerColumns,
            String whereClause,
            String joinOnColumns
    ) {
        return String.format(
                " LEFT JOIN ( " +
                        "SELECT DISTINCT %s " +
                        "FROM ( " +
                        "SELECT DISTINCT %s " +
                        "FROM Lines L WITH (NOLOCK) " +
                        "LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.LINEID = L.ID " +
                        "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID " +
                        "%s %s ",
                outerColumns,innerColumns, whereClause, joinOnColumns);
    }

    /**
     * Builds the two LEFT JOIN fragments that count, per entity, the distinct lines with matching
     * bill items. Index 0 also groups by bill date and index 1 ignores it. The last part of the
     * page id picks the grouping keys (company, site, department or person), and other levels get
     * empty joins. The base WHERE text comes from BillReportsFilter for the request and is
     * extended with AND and the type condition.
     */
    public String[] delegateBillItemCount(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity,
                                          String clause,String alias) {
        String where = new BillReportsFilter().getWhereClause(request).toString();
        String[] parts = reportMetaDataEntity.getPageId().split("\\.");
        String endpoint = parts[parts.length - 1].strip();
        String[] joins = new String[2];
        switch (endpoint) {
            case "company" -> {
                String outerColumns =  " COMPANYID, ITEMBILLDATE, MAX(total_itemBillCount) OVER (PARTITION BY COMPANYID,ITEMBILLDATE) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                String innerColumns = " L.COMPANYID, BILLDATE ITEMBILLDATE, DENSE_RANK() OVER (PARTITION BY L.COMPANYID,BILLDATE ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                // Joined back on company and bill date under the name BIC plus the alias, so
                // several count joins can coexist in one query.
                String joinOnColumns = " ) A) BIC" + alias + " ON L.COMPANYID = BIC" + alias + ".COMPANYID and L.BILLDATE=BIC" + alias + ".ITEMBILLDATE ";
                joins[0] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
                outerColumns = " COMPANYID, MAX(total_itemBillCount) OVER (PARTITION BY COMPANYID) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                innerColumns = " L.COMPANYID, DENSE_RANK() OVER (PARTITION BY L.COMPANYID ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                joinOnColumns = " ) A) BIC" + alias + " ON L.COMPANYID = BIC" + alias + ".COMPANYID ";
                joins[1] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
            }
            case "site" -> {
                String outerColumns = " SITEID,COMPANYID, ITEMBILLDATE, MAX(total_itemBillCount) OVER (PARTITION BY SITEID,COMPANYID,ITEMBILLDATE) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                String innerColumns = " L.SITEID,L.COMPANYID, BILLDATE ITEMBILLDATE, DENSE_RANK() OVER (PARTITION BY L.SITEID,L.COMPANYID,BILLDATE ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                // Lines without a site still match count rows whose site is also null for the same
                // company, because a plain equality on null never matches.
                String joinOnColumns = " ) A) BIC" + alias + " ON (L.COMPANYID = BIC" + alias + ".COMPANYID and L.SITEID = BIC" + alias + ".SITEID and L.BILLDATE=BIC" + alias + ".ITEMBILLDATE)  " +
                        " or (L.SITEID IS NULL and BIC" + alias + ".SITEID IS NULL and L.COMPANYID = BIC" + alias + ".COMPANYID and L.BILLDATE=BIC" + alias + ".ITEMBILLDATE) ";
                joins[0] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
                outerColumns = " SITEID,COMPANYID, MAX(total_itemBillCount) OVER (PARTITION BY SITEID,COMPANYID) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                innerColumns =  " L.SITEID,L.COMPANYID, DENSE_RANK() OVER (PARTITION BY L.SITEID,L.COMPANYID ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                joinOnColumns =  " ) A) BIC" + alias + " ON (L.COMPANYID = BIC" + alias + ".COMPANYID and L.SITEID = BIC" + alias + ".SITEID)  " +
                        " or (L.SITEID IS NULL and BIC" + alias + ".SITEID IS NULL and L.COMPANYID = BIC" + alias + ".COMPANYID) ";
                joins[1] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
            }
            case "department" -> {
                String outerColumns = " DEPARTMENTID,COMPANYID, ITEMBILLDATE, MAX(total_itemBillCount) OVER (PARTITION BY DEPARTMENTID,COMPANYID,ITEMBILLDATE) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                String innerColumns = " L.DEPARTMENTID,L.COMPANYID, BILLDATE ITEMBILLDATE, DENSE_RANK() OVER (PARTITION BY L.DEPARTMENTID,L.COMPANYID,BILLDATE ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                String joinOnColumns = " ) A) BIC" + alias + " ON (L.COMPANYID = BIC" + alias + ".COMPANYID and L.DEPARTMENTID = BIC" + alias + ".DEPARTMENTID and L.BILLDATE=BIC" + alias + ".ITEMBILLDATE)  " +
                        " or (L.DEPARTMENTID IS NULL and BIC" + alias + ".DEPARTMENTID IS NULL and L.COMPANYID = BIC" + alias + ".COMPANYID and L.BILLDATE=BIC" + alias + ".ITEMBILLDATE) ";
                joins[0] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
                outerColumns = " DEPARTMENTID,COMPANYID, MAX(total_itemBillCount) OVER (PARTITION BY DEPARTMENTID,COMPANYID) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                innerColumns = " L.DEPARTMENTID,L.COMPANYID, DENSE_RANK() OVER (PARTITION BY L.DEPARTMENTID,L.COMPANYID ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                joinOnColumns = " ) A) BIC" + alias + " ON (L.COMPANYID = BIC" + alias + ".COMPANYID and L.DEPARTMENTID = BIC" + alias + ".DEPARTMENTID)  " +
                        " or (L.DEPARTMENTID IS NULL and BIC" + alias + ".DEPARTMENTID IS NULL and L.COMPANYID = BIC" + alias + ".COMPANYID) ";
                joins[1] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
            }
            // Person pages count per GSM number instead of per organization id.
            case "person" -> {
                String outerColumns = " GSMNO, ITEMBILLDATE, MAX(total_itemBillCount) OVER (PARTITION BY GSMNO,ITEMBILLDATE) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                String innerColumns = " L.GSMNO, BILLDATE ITEMBILLDATE, DENSE_RANK() OVER (PARTITION BY L.GSMNO,BILLDATE ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                String joinOnColumns =  " ) A) BIC" + alias + " ON L.GSMNO = BIC" + alias + ".GSMNO and L.BILLDATE=BIC" + alias + ".ITEMBILLDATE ";
                joins[0] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
                outerColumns = " GSMNO, MAX(total_itemBillCount) OVER (PARTITION BY GSMNO) total_itemBillCount" + (StringUtils.hasLength(alias) ? "_" + alias : "");
                innerColumns = " L.GSMNO, DENSE_RANK() OVER (PARTITION BY L.GSMNO ORDER BY LINEID) AS total_itemBillCount ";
                where = where + AND + clause;
                joinOnColumns = " ) A) BIC" + alias + " ON L.GSMNO = BIC" + alias + ".GSMNO ";
                joins[1] = buildDynamicJoinBillItemCountQuery(outerColumns, innerColumns, where, joinOnColumns);
            }
            default -> {
                joins[0] = "";
                joins[1] = "";
            }
        }
        return joins;
    }
    /**
     * Publishes the working lists on the request as a BillItemTypeFilter, then appends up to 50
     * dynamic attributes, one per alias, and applies the discount visibility rules.
     */
    private void rebuildRequestMetaData(ReportMetaDataEntity reportMetaDataEntity, BillListReportRequest request,User user) {
        request.setBillItemTypeFilter(BillItemTypeFilter.builder()
                .innerSelect(typeColumns)
                .aggregations(agg)
                .totalAliases(totalAliases)
                .aliases(aliases)
                .names(names)
                .joinWoBillDate(joinsWoBillDate)
                .joinWithBillDate(joinsWithBillDate)
                .build());
        List<Attribute> attributes = new ArrayList<>();
        for (int j = 0; j < Math.min(aliases.size(),50); j++) {
            String alias = aliases.get(j);
            String name = names.get(j);
            // An empty or missing tooltip falls back to the header name below.
            String tooltip = (!tooltips.isEmpty() && StringUtils.hasLength(tooltips.get(j))) ? tooltips.get(j) : "";
            // Width grows with the header: 40 characters give (40 / 2) * 8 + 4 = 164, while any
            // header up to 29 characters stays at the 120 minimum.
            int length = Math.max((name.length() / 2) * 8 + 4, 120);
            attributes.add(Attribute.builder()
                    .tooltip(StringUtils.hasLength(tooltip) ? tooltip : name)
                    .text(name)
                    .sortable(true)
                    .value(alias)
                    .width(length)
                    .pivot(true)
                    .valueWrapper("dynamicValues")
                    .valueFilter(1)
                    .filter("value-filters")
                    .visible(1)
                    .build());
        }
        reportMetaDataEntity.getAttributes().addAll(attributes);
        // ReportUtility's organization and favourite visibility overrides run before the discount
        // rules, which read the calculated cost visibility left by them.
        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);
        // When calculatedCost is missing, the fallback has a null visible value, so the first rule
        // below never applies.
        Attribute calculatedCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue()
                        .equals(CALCULATED_COST_DETAIL_ORG))
                .findFirst().orElse(new Attribute());
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // If calculated cost is at visible code 3, every attribute whose value contains
            // discounted_cost gets 3 as well.
            if (Objects.nonNull(calculatedCostAttr.getVisible()) && calculatedCostAttr.getVisible().equals(3) && attribute.getValue().contains("discounted_cost"))
            {
                attribute.setVisible(3);
            }
            // With discounts shown, plain cost_ columns such as cost_4 get visible 3, while
            // discounted_cost_4, p_cost_4 and n_cost_4, which contain _cost_, keep their
            // visibility. With discounts off or unset, exactly those _cost_ columns get 3 instead.
            if (Boolean.TRUE.equals(request.getShowDiscounts()) &&  attribute.getValue().contains("cost_") && !attribute.getValue().contains("_cost_")){
                attribute.setVisible(3);
            }else if ((Objects.isNull(request.getShowDiscounts()) || Boolean.FALSE.equals(request.getShowDiscounts()))
                    &&  attribute.getValue().contains("_cost_")) {
                attribute.setVisible(3);
            }
        });
    }
}
}
