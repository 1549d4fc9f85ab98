/*
 * Checks the custom column names and formulas a user adds to a call report request, attaches the
 * SQL column maps for the requesting report type, and later turns each custom column's query
 * result into display values on a ReportModel. An instance is built around one request and a
 * caller class. transmuteCustomColumnFilters validates the two lists and builds initial
 * definitions from the first parsed range of each formula. It then calls customColumnMetaFactory,
 * which picks the meta by caller class, and hands the request to
 * ReportUtility.getCustomColumnDefinitions for the final definitions. The static helpers run per
 * result row: they read up to five custom values under a placeholder label, "GRANDTOTAL" plus that
 * label, and that label plus "DETAIL". They format each value by its base data type and fill the
 * five numbered optional slots of a ReportModel.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.CustomColumnMeta;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedNoteCallService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedPersonCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedSiteCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.number.NumberAllCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCityCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCountryCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryDateCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryNoteCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryPersonCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummarySiteCallNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The instance methods read request and caller, so they need an instance made with the
 * two-argument constructor; with the no-argument one both fields stay null.
 */
@Service
public class CustomColumnBuilder {

    /**
     * Request being prepared; transmuteCustomColumnFilters reads its names and formulas and writes
     * back definitions, meta and the hasCustomColumnDefinitions flag.
     */
    private CallListReportNuxtRequest request;
    /**
     * Compared with equals against concrete service classes to choose the column meta; a class
     * that matches none of them leaves the request's meta untouched.
     */
    private Class<?> caller;

    /**
     * True when both lists are null or their sizes are equal, e.g. 3 names and 3 formulas pass and
     * 3 names with 2 formulas fail. It is only called after both lists are known non-empty, so in
     * practice the size comparison decides.
     */
    private boolean doesCustomColumnIndicesMatch() {
        return (request.getCustomColumnNames() == null && request.getCustomFormulas() == null)
                || (request.getCustomColumnNames().size() == request.getCustomFormulas().size());
    }

    /**
     * A null or empty list counts as valid; otherwise every name must keep at least one character
     * after strip, so ["Total", "  "] fails.
     */
    private boolean isColumnNameNonEmpty() {
        return CollectionUtils.isEmpty(request.getCustomColumnNames())
                || request.getCustomColumnNames().stream()
                        .map(String::strip)
                        .noneMatch(String::isEmpty);
    }

    /**
     * Same rule as for names, applied to the formula strings, so a formula made only of spaces is
     * rejected.
     */
    private boolean isColumnFormulaNonEmpty() {
        return CollectionUtils.isEmpty(request.getCustomFormulas())
                || request.getCustomFormulas().stream()
                        .map(String::strip)
                        .noneMatch(String::isEmpty);
    }

    /**
     * Sets the request's CustomColumnMeta from the caller class. The if blocks have no else, but a
     * class equals at most one of the listed classes, so at most one block fires. For the
     * organisation, person and number reports, the main SQL map and isCountQuerySeparate depend on
     * whether request.getDetail() is null: no detail gives the plain map and a separate count
     * query. The country, city, date and note reports ignore detail here.
     */
    private void customColumnMetaFactory() {
        // Company, site and department summaries share the organisation maps; the grand total map
        // is the plain organisation map whether or not a detail is requested.
        if (caller.equals(SummaryCompanyCallNuxtService.class) ||
                caller.equals(SummarySiteCallNuxtService.class) ||
                caller.equals(SummaryDepartmentCallNuxtService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(CallListUtil.CL_DATA_TYPE_MAP)
                    .customColumnSqlNames(Objects.isNull(request.getDetail())
                            ? CallListUtil.CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                            : CallListUtil.CALL_LIST_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(CallListUtil.CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(
                            CallListUtil.CALL_LIST_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            CallListUtil.CALL_LIST_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                    .build());
        }
        // Person summary uses the person maps with the same detail-dependent choice as the
        // organisation summaries.
        if (caller.equals(SummaryPersonCallNuxtService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(CallListUtil.CL_DATA_TYPE_MAP)
                    .customColumnSqlNames(Objects.isNull(request.getDetail())
                            ? CallListUtil.CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                            : CallListUtil.CALL_LIST_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(CallListUtil.CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(
                            CallListUtil.CALL_LIST_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            CallListUtil.CALL_LIST_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                    .build());
        }
        // Detailed organisation reports take their grand totals from the COUNT map instead of
        // reusing the plain map.
        if (caller.equals(DetailedCompanyCallNuxtService.class) ||
                caller.equals(DetailedSiteCallNuxtService.class) ||
                caller.equals(DetailedDepartmentCallNuxtService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(CallListUtil.CL_DATA_TYPE_MAP)
                    .customColumnSqlNames(Objects.isNull(request.getDetail())
                            ? CallListUtil.CALL_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                            : CallListUtil.CALL_DETAILS_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            CallListUtil.CALL_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(
                            CallListUtil.CALL_DETAILS_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            CallListUtil.CALL_DETAILS_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                    .build());
        }
        // Detailed person report mirrors the detailed organisation setup with the person maps.
        if (caller.equals(DetailedPersonCallNuxtService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(CallListUtil.CL_DATA_TYPE_MAP)
                    .customColumnSqlNames(Objects.isNull(request.getDetail())
                            ? CallListUtil.CALL_DETAILS_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                            : CallListUtil.CALL_DETAILS_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            CallListUtil.CALL_DETAILS_PERSON_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(
                            CallListUtil.CALL_DETAILS_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            CallListUtil.CALL_DETAILS_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                    .build());
        }

        // Number report uses its own data type map and number call maps, still switching on
        // whether a detail is set.
        if (caller.equals(NumberAllCallNuxtService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(NumberCallReportUtility.ND_DATA_TYPE_MAP)
                    .customColumnSqlNames(Objects.isNull(request.getDetail())
                            ? NumberCallReportUtility.NUMBER_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_MAP
                            : NumberCallReportUtility.NUMBER_CALL_ALL_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            NumberCallReportUtility.NUMBER_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_MAP)
                    .detailCustomColumnSqlNames(
                            NumberCallReportUtility.NUMBER_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            NumberCallReportUtility.NUMBER_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Objects.isNull(request.getDetail()))
                    .build());
        }

        // Country summary uses fixed maps and never a separate count query, whatever the detail
        // setting.
        if (caller.equals(SummaryCountryCallService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(CountryCallReportsUtility.COUNTRY_DATA_TYPE_MAP)
                    .customColumnSqlNames(
                            CountryCallReportsUtility.COUNTRY_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            CountryCallReportsUtility.COUNTRY_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(
                            CountryCallReportsUtility.COUNTRY_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            CountryCallReportsUtility.COUNTRY_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Boolean.FALSE)
                    .build());
        }

        // City summary is built the same way as the country summary, with the city maps.
        if (caller.equals(SummaryCityCallService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(CityCallReportsUtility.CITY_DATA_TYPE_MAP)
                    .customColumnSqlNames(
                            CityCallReportsUtility.CITY_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            CityCallReportsUtility.CITY_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(
                            CityCallReportsUtility.CITY_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailGrandTotalCustomColumnSqlNames(
                            CityCallReportsUtility.CITY_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .isCountQuerySeparate(Boolean.FALSE)
                    .build());
        }

        // Each date map is copied into a new LinkedHashMap because keys are removed below. The
        // copy leaves the shared static maps unchanged and keeps their iteration order.
        if (caller.equals(SummaryDateCallService.class)) {
            Map<String, String> customColumnSql = new LinkedHashMap<>(
                    DateCallReportUtility.DATE_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP);
            Map<String, String> grandTotalCustomColumnSql = new LinkedHashMap<>(
                    DateCallReportUtility.DATE_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP);
            Map<String, String> detailCustomColumnSql = new LinkedHashMap<>(
                    DateCallReportUtility.DATE_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP);
            Map<String, String> detailGrandTotalCustomColumnSql = new LinkedHashMap<>(
                    DateCallReportUtility.DATE_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP);
            // A null period or an hour-range period removes both monthCount and dayCount from all
            // four maps. A period in SUB_DETAILS_BY_DATE_RANGES keeps both keys, and any other
            // period falls to the else branch.
            if (Objects.isNull(request.getDatePeriod()) ||
                    DateCallReportUtility.SUB_DETAILS_BY_HOURS_RANGES.contains(request.getDatePeriod())) { // For day and
                // hour date
                // range
                customColumnSql.remove("monthCount");
                customColumnSql.remove("dayCount");
                grandTotalCustomColumnSql.remove("monthCount");
                grandTotalCustomColumnSql.remove("dayCount");
                detailCustomColumnSql.remove("monthCount");
                detailCustomColumnSql.remove("dayCount");
                detailGrandTotalCustomColumnSql.remove("monthCount");
                detailGrandTotalCustomColumnSql.remove("dayCount");
            } else if (!DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.contains(request.getDatePeriod())) { // For month
                // date range
                customColumnSql.remove("monthCount");
                // Reached for a non-null period that is in neither range set: only monthCount is
                // removed, so dayCount stays available.
                grandTotalCustomColumnSql.remove("monthCount");
                detailCustomColumnSql.remove("monthCount");
                detailGrandTotalCustomColumnSql.remove("monthCount");
            }
            // Built from the trimmed copies, so each date request carries maps matched to its own
            // period.
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(DateCallReportUtility.DATE_DATA_TYPE_MAP)
                    .customColumnSqlNames(customColumnSql)
                    .grandTotalCustomColumnSqlNames(grandTotalCustomColumnSql)
                    .detailCustomColumnSqlNames(detailCustomColumnSql)
                    .detailGrandTotalCustomColumnSqlNames(detailGrandTotalCustomColumnSql)
                    .isCountQuerySeparate(Boolean.FALSE)
                    .build());
        }

        // Note summary has no detail maps; empty HashMaps are passed instead of null.
        if (caller.equals(SummaryNoteCallService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(NotesCallReportsUtility.NOTES_DATA_TYPE_MAP)
                    .customColumnSqlNames(NotesCallReportsUtility.NOTES_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            NotesCallReportsUtility.NOTES_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(new HashMap<>())
                    .detailGrandTotalCustomColumnSqlNames(new HashMap<>())
                    .isCountQuerySeparate(Boolean.FALSE)
                    .build());
        }

        // Detailed note report is the only note variant with a separate count query.
        if (caller.equals(DetailedNoteCallService.class)) {
            request.setCustomColumnMeta(CustomColumnMeta.builder()
                    .caller(caller)
                    .customColumnDataTypes(NotesCallReportsUtility.NOTES_DATA_TYPE_MAP)
                    .customColumnSqlNames(NotesCallReportsUtility.NOTES_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .grandTotalCustomColumnSqlNames(
                            NotesCallReportsUtility.NOTES_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                    .detailCustomColumnSqlNames(new HashMap<>())
                    .detailGrandTotalCustomColumnSqlNames(new HashMap<>())
                    .isCountQuerySeparate(Boolean.TRUE)
                    .build());
        }
    }

    /**
     * Validates the request's custom columns and rewrites them into final definitions, throwing
     * UnprocessableEntityException with a localized message on bad input. Checks run in this
     * order: blank entries, list size mismatch, comparison characters, then an empty parse. If
     * either list is null or empty after these checks, it returns without changing the request.
     */
    public void transmuteCustomColumnFilters() throws UnprocessableEntityException {

        // Messages come from the "messages" bundle in the current user's locale, so ContextManager
        // must hold a user before this is called.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        List<CustomColumnDefinition> initialColumnDefinitions = new ArrayList<>();
        // The blank check runs first, so names ["A"] with formulas [" "] report the
        // empty-name-or-formula message, not a mismatch.
        if (!isColumnNameNonEmpty() || !isColumnFormulaNonEmpty()) {
            throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
        }
        // The size check applies only when both lists have items. One filled list with an empty
        // partner passes here and reaches the early return below.
        if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas())
                && !doesCustomColumnIndicesMatch()) {
            throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
        }

        // Names and formulas are paired by index; the size check above guarantees they line up.
        if (!CollectionUtils.isEmpty(request.getCustomColumnNames()) && !CollectionUtils.isEmpty(request.getCustomFormulas())) {
            for (int i = 0; i < request.getCustomColumnNames().size(); i++) {

                String rawFormula = request.getCustomFormulas().get(i);
                // Any formula containing a comparison character is refused, e.g. "a>b" or "a=b",
                // and the raw text is appended to the message.
                if (rawFormula.contains(">") || rawFormula.contains("<")
                        || rawFormula.contains("=") || rawFormula.contains("!=")) {
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                }

                // Only the first range returned by rangeParser becomes the column formula; an
                // empty or null result is refused as invalid.
                List<String> formulas = ReportHelper.rangeParser(rawFormula);
                if (CollectionUtils.isEmpty(formulas)) {
                    throw new UnprocessableEntityException(String.format("%s %s", bundle.getString("invalid_formula"), rawFormula));
                }

                initialColumnDefinitions.add(CustomColumnDefinition.builder()
                        .columnName(request.getCustomColumnNames().get(i))
                        .columnFormula(formulas.get(0))
                        .build());
            }
        } else {
            // With no usable pair of lists the request keeps its previous definitions and flag.
            return;
        }

        // Initial definitions are stored first because the meta factory and
        // ReportUtility.getCustomColumnDefinitions both receive the request that now holds them.
        request.setCustomColumnDefinitions(initialColumnDefinitions);
        // The meta must be attached before the final definitions are computed, since that call
        // gets the same request object.
        customColumnMetaFactory();
        List<CustomColumnDefinition> finalCustomColumnDefinitions = ReportUtility.getCustomColumnDefinitions(request);

        // Reports the formula of the first invalid definition. The empty fallback is not reached,
        // because anyMatch has already found one.
        if (!finalCustomColumnDefinitions.isEmpty()
                && finalCustomColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
            String invalidFormula = finalCustomColumnDefinitions.stream()
                    .filter(CustomColumnDefinition::isInvalid)
                    .map(CustomColumnDefinition::getColumnFormula)
                    .findFirst()
                    .orElse("");
            throw new UnprocessableEntityException(
                    String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
        }

        // When the final list is empty, the flag is left as it was and the request keeps the
        // initial definitions stored above.
        if (!finalCustomColumnDefinitions.isEmpty()) {
            request.setHasCustomColumnDefinitions(true);
            request.setCustomColumnDefinitions(finalCustomColumnDefinitions);
        }
    }

    /**
     * Fills a ReportModel's custom values from the current result-set row. isAllTogether reads
     * both the row value and the grand total. Otherwise isCount picks the grand total (true) or
     * the row value (false). Detail values are read only when the request has a detail. Slots that
     * are not read stay null in the arrays handed to the report.
     */
    public static void resolveOptionalColumnValues(CallListReportNuxtRequest request,
            ReportModel report,
            ResultSet rsFormula,
            boolean isAllTogether,
            boolean isCount) throws SQLException {

        // Does nothing unless transmuteCustomColumnFilters found final definitions.
        if (!request.isHasCustomColumnDefinitions()) {
            return;
        }

        // Rate and duration formatting fall back to zero decimal places when no precision is set.
        Integer digit = (Objects.nonNull(request.getDigitsAfterFloatPoint()))
            ? request.getDigitsAfterFloatPoint()
            : 0;
        // At most five custom columns are read because ReportModel has five optional slots; 7
        // definitions give 5 values.
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        boolean hasDetail = Objects.nonNull(request.getDetail());
        Object[] optionalValues = new Object[numOptionalColumns];
        Object[] optionalDetailValues = new Object[numOptionalColumns];
        Object[] grandTotalOptionalValues = new Object[numOptionalColumns];
        for (int j = 0; j < numOptionalColumns; j++) {

            // With placeholder P, the row value is read from label P, the grand total from
            // "GRANDTOTALP" and the detail from "PDETAIL".
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

            // A column whose display name contains "%", e.g. "Answered %", is treated as a rate
            // and shown multiplied by 100 with a percent sign.
            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
            // customTotalType 0 hides grand totals: a null or zero grand total then becomes null
            // instead of a zero value in the double, duration and default branches.
            boolean isHideGrandTotals = Objects.nonNull(request.getCustomColumnDefinitions().get(j).getCustomTotalType())
                    && request.getCustomColumnDefinitions().get(j).getCustomTotalType().equals(0);

            // if base column data type is null
            if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                // A null type would make the String switch throw NullPointerException; "" routes
                // it to the default branch. The change is written back onto the definition.
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }

            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {

                // Non-zero values become a string rounded to the request's precision. Rates keep
                // the raw double and pass through formatRateValue. Null or zero gives 0.0. For
                // example, rate 0.25 with digit 1 turns into 25.0 formatted to one decimal, with
                // the sign placed by locale.
                case "double" -> {
                    if (isAllTogether || !isCount) {
                        optionalValues[j] = (rsFormula.getObject(columnPlaceholderName) != null
                                && rsFormula.getDouble(columnPlaceholderName) != 0)
                                        ? isRate ? (Object) rsFormula.getDouble(columnPlaceholderName)
                                                : Formatter.formatFloatingPoint(String.valueOf(rsFormula.getDouble(columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint())
                                        : 0.0;
                        // A zero rate is 0.0 at this point, so formatRateValue turns it into "0".
                        if (optionalValues[j] != null && isRate) {
                            optionalValues[j] = formatRateValue(optionalValues[j], digit);
                        }
                    }

                    // A hidden grand total that is zero or null stays null, which also skips rate
                    // formatting below.
                    if (isAllTogether || isCount) {
                        grandTotalOptionalValues[j] = (rsFormula.getObject("GRANDTOTAL" + columnPlaceholderName) != null
                                && rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                                        ? isRate ? (Object) rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName)
                                                : Formatter.formatFloatingPoint(
                                                String.valueOf(rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint())
                                        : isHideGrandTotals ? null : 0.0;
                        if (grandTotalOptionalValues[j] != null && isRate) {
                            grandTotalOptionalValues[j] = formatRateValue(grandTotalOptionalValues[j], digit);
                        }
                    }
                    // Without braces this if covers only the assignment. The rate step after it
                    // still runs, but finds null when there is no detail.
                    if (hasDetail)
                        optionalDetailValues[j] = (rsFormula.getObject(columnPlaceholderName + "DETAIL") != null
                                && rsFormula.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                        ? isRate ? (Object) rsFormula.getDouble(columnPlaceholderName + "DETAIL")
                                                : Formatter.formatFloatingPoint(
                                                String.valueOf(rsFormula.getDouble(columnPlaceholderName
                                                        + "DETAIL")),
                                                request.getDigitsAfterFloatPoint())
                                        : 0.0;
                    // Skipped when no detail was read, because the slot is still null.
                    if (optionalDetailValues[j] != null && isRate) {
                        optionalDetailValues[j] = formatRateValue(optionalDetailValues[j], digit);
                    }

                }
                // Durations are rounded to digit places and then rendered by setDurationOfReports
                // in the request's duration type. Null or zero renders a zero duration, and the
                // rate flag is not used.
                case "duration" -> {
                    if (isAllTogether || !isCount) {
                        optionalValues[j] = (rsFormula.getObject(columnPlaceholderName) != null
                                && rsFormula.getDouble(columnPlaceholderName) != 0)
                                        ? DateTimeUtility.setDurationOfReports(Double.valueOf(
                                                Formatter.formatFloatingPoint(Double.toString(rsFormula.getDouble(columnPlaceholderName)), digit)),
                                                request.getDurationType(), digit)
                                        : DateTimeUtility.setDurationOfReports(Double
                                                .valueOf(Formatter.formatFloatingPoint(Double.toString((double) 0), digit)), request.getDurationType(),
                                                digit);
                    }
                    // Grand total duration follows the same rounding; hidden totals that are zero
                    // or null become null instead of a zero duration.
                    if (isAllTogether || isCount) {
                        grandTotalOptionalValues[j] = (rsFormula.getObject("GRANDTOTAL" + columnPlaceholderName) != null
                                && rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                                        ? DateTimeUtility.setDurationOfReports(Double
                                                .valueOf(Formatter.formatFloatingPoint(Double.toString(rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)),
                                                request.getDurationType(), digit)
                                        : isHideGrandTotals ? null : DateTimeUtility.setDurationOfReports(Double
                                                .valueOf(Formatter.formatFloatingPoint(Double.toString((double) 0), digit)), request.getDurationType(),
                                                digit);
                    }
                    // Detail duration is read only when the request has a detail; zero or null
                    // again renders a zero duration.
                    if (hasDetail)
                        optionalDetailValues[j] = (rsFormula.getObject(columnPlaceholderName + "DETAIL") != null
                                && rsFormula.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                        ? DateTimeUtility.setDurationOfReports(Double
                                                .valueOf(Formatter.formatFloatingPoint(Double.toString(rsFormula.getDouble(columnPlaceholderName + "DETAIL")), digit)),
                                                request.getDurationType(), digit)
                                        : DateTimeUtility.setDurationOfReports(Double
                                                .valueOf(Formatter.formatFloatingPoint(Double.toString((double) 0), digit)), request.getDurationType(),
                                                digit);
                }
                // Byte values go through readableInternetSize with the request's data unit and
                // precision. Null or zero becomes null here, not zero, whether or not grand totals
                // are hidden.
                case "byte" -> {
                    if (isAllTogether || !isCount) {
                        optionalValues[j] = (rsFormula.getObject(columnPlaceholderName) != null
                                && rsFormula.getDouble(columnPlaceholderName) != 0)
                                        ? ReportUtility.readableInternetSize(
                                                Double.valueOf(rsFormula.getDouble(columnPlaceholderName)),
                                                request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                        : null;
                    }
                    if (isAllTogether || isCount) {
                        grandTotalOptionalValues[j] = (rsFormula.getObject("GRANDTOTAL" + columnPlaceholderName) != null
                                && rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                                        ? ReportUtility.readableInternetSize(
                                                Double.valueOf(rsFormula.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                                request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                        : null;
                    }
                    if (hasDetail)
                        optionalDetailValues[j] = (rsFormula.getObject(columnPlaceholderName + "DETAIL") != null
                                && rsFormula.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                        ? ReportUtility.readableInternetSize(
                                                Double.valueOf(rsFormula.getDouble(columnPlaceholderName + "DETAIL")),
                                                request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                        : null;

                }
                // Handles "" and every other type. Values are read with getInt and shown as the
                // integer's string, and zero or null becomes the Integer 0.
                default -> {
                    if (isAllTogether || !isCount) {
                        optionalValues[j] = (rsFormula.getObject(columnPlaceholderName) != null
                                && rsFormula.getInt(columnPlaceholderName) != 0)
                                        ? String.valueOf(rsFormula.getInt(columnPlaceholderName))
                                        : 0;
                        // The slot is never null here, so rates are always formatted. A value of 1
                        // becomes 100.0 passed to formatFloatingPointPercentage with "%" appended,
                        // and 0 becomes a formatted 0.0 with "%". Unlike formatRateValue, this
                        // sign always goes after the number, whatever the locale.
                        if (optionalValues[j] != null && isRate) {
                            optionalValues[j] = Formatter.formatFloatingPointPercentage(
                                            String.valueOf(Double.parseDouble(optionalValues[j].toString())
                                                    * 100),
                                            digit)
                                    + "%";
                        }
                    }

                    // Grand total integers follow the same rule, except that hidden totals that
                    // are zero or null become null and skip the rate step.
                    if (isAllTogether || isCount) {
                        grandTotalOptionalValues[j] = (rsFormula.getObject("GRANDTOTAL" + columnPlaceholderName) != null
                                && rsFormula.getInt("GRANDTOTAL" + columnPlaceholderName) != 0)
                                        ? String.valueOf(rsFormula.getInt("GRANDTOTAL" + columnPlaceholderName))
                                        : isHideGrandTotals ? null : 0;
                        if (grandTotalOptionalValues[j] != null && isRate) {
                            grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(
                                            String.valueOf(Double.parseDouble(grandTotalOptionalValues[j].toString())
                                                    * 100),
                                            digit)
                                    + "%";
                        }
                    }

                    // Detail integers are read only with a detail present and are rate-formatted
                    // like the row value.
                    if (hasDetail) {
                        optionalDetailValues[j] = (rsFormula.getObject(columnPlaceholderName + "DETAIL") != null
                                && rsFormula.getInt(columnPlaceholderName + "DETAIL") != 0)
                                        ? String.valueOf(rsFormula.getInt(columnPlaceholderName + "DETAIL"))
                                        : 0;
                        if (optionalDetailValues[j] != null && isRate) {
                            optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(
                                            String.valueOf(Double.parseDouble(optionalDetailValues[j].toString())
                                                    * 100),
                                            digit)
                                    + "%";
                        }
                    }
                }
            }
        }

        // The three arrays are handed over even when some slots were not read for this row.
        report.setOptionalValueCollector(optionalValues);
        report.setOptionalDetailValueCollector(optionalDetailValues);
        report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
    }

    /**
     * Returns grand total slot 1 to 5 as text; any other number, or a null value, gives "".
     */
    public static String getOptionalGrandTotal(ReportModel report, int columnNumber) {

        Object grandTotal = null;

        switch (columnNumber) {
            case 1 -> grandTotal = report.getGrandTotalOptional1();
            case 2 -> grandTotal = report.getGrandTotalOptional2();
            case 3 -> grandTotal = report.getGrandTotalOptional3();
            case 4 -> grandTotal = report.getGrandTotalOptional4();
            case 5 -> grandTotal = report.getGrandTotalOptional5();
        }

        return grandTotal == null ? "" : grandTotal.toString();
    }

    /**
     * Copies row slot columnNumber from report1 into report2; numbers outside 1 to 5 do nothing.
     */
    public static void copyOptional(ReportModel report1, ReportModel report2, int columnNumber) {
        switch (columnNumber) {
            case 1 -> report2.setOptional1(report1.getOptional1());
            case 2 -> report2.setOptional2(report1.getOptional2());
            case 3 -> report2.setOptional3(report1.getOptional3());
            case 4 -> report2.setOptional4(report1.getOptional4());
            case 5 -> report2.setOptional5(report1.getOptional5());
        }
    }

    /**
     * Detail counterpart of getOptionalGrandTotal: slots 1 to 5, with "" for a null value or an
     * unknown number.
     */
    public static String getOptionalDetail(ReportModel reportModel, int columnNumber) {

        Object detail = null;

        switch (columnNumber) {
            case 1 -> detail = reportModel.getOptional1Detail();
            case 2 -> detail = reportModel.getOptional2Detail();
            case 3 -> detail = reportModel.getOptional3Detail();
            case 4 -> detail = reportModel.getOptional4Detail();
            case 5 -> detail = reportModel.getOptional5Detail();
        }

        return detail == null ? "" : detail.toString();
    }

    /**
     * Writes the zero value for one slot's base type: 0.0 for double, a zero duration for
     * duration, and Integer 0 otherwise, including byte, which resolveOptionalColumnValues leaves
     * null. columnNumber is 1-based and must have a matching definition. A null base type makes
     * the switch throw.
     */
    public static void setEmptyOptional(CallListReportNuxtRequest request,
            ReportModel reportModel,
            int columnNumber) {
        int digit = Optional.ofNullable(request.getDigitsAfterFloatPoint()).orElse(0);
        String baseType = request.getCustomColumnDefinitions().get(columnNumber - 1).getBaseColumnDataType();

        // A Supplier is used so the zero duration is only rendered when the base type is duration.
        Supplier<Object> durationSupplier = () -> DateTimeUtility.setDurationOfReports(
                Double.valueOf(Formatter.formatFloatingPoint("0", digit)),
                request.getDurationType(),
                digit);

        Object value = switch (baseType) {
            case "double" -> 0.0;
            case "duration" -> durationSupplier.get();
            default -> 0;
        };

        // A columnNumber above 5 that still has a definition gets no setter, so nothing is
        // written.
        BiConsumer<ReportModel, Object> setter = getOptionalSetter(columnNumber);
        if (setter != null) {
            setter.accept(reportModel, value);
        }
    }

    /**
     * Maps slot numbers 1 to 5 to ReportModel row setters and returns null for any other number.
     */
    private static BiConsumer<ReportModel, Object> getOptionalSetter(int columnNumber) {
        return switch (columnNumber) {
            case 1 -> ReportModel::setOptional1;
            case 2 -> ReportModel::setOptional2;
            case 3 -> ReportModel::setOptional3;
            case 4 -> ReportModel::setOptional4;
            case 5 -> ReportModel::setOptional5;
            default -> null;
        };
    }

    /**
     * Same zero values as setEmptyOptional, written into the detail slots instead of the row
     * slots.
     */
    public static void setEmptyOptionalDetail(CallListReportNuxtRequest request,
            ReportModel reportModel,
            int columnNumber) {

        int digit = Optional.ofNullable(request.getDigitsAfterFloatPoint()).orElse(0);
        String baseType = request.getCustomColumnDefinitions().get(columnNumber - 1).getBaseColumnDataType();

        Supplier<Object> durationSupplier = () -> DateTimeUtility.setDurationOfReports(
                Double.valueOf(Formatter.formatFloatingPoint("0", digit)),
                request.getDurationType(),
                digit);

        Object value = switch (baseType) {
            case "double" -> 0.0;
            case "duration" -> durationSupplier.get();
            default -> 0;
        };

        BiConsumer<ReportModel, Object> setter = getOptionalDetailSetter(columnNumber);
        if (setter != null) {
            setter.accept(reportModel, value);
        }
    }

    /**
     * Maps slot numbers 1 to 5 to the detail setters and returns null for any other number.
     */
    private static BiConsumer<ReportModel, Object> getOptionalDetailSetter(int columnNumber) {
        return switch (columnNumber) {
            case 1 -> ReportModel::setOptional1Detail;
            case 2 -> ReportModel::setOptional2Detail;
            case 3 -> ReportModel::setOptional3Detail;
            case 4 -> ReportModel::setOptional4Detail;
            case 5 -> ReportModel::setOptional5Detail;
            default -> null;
        };
    }

    /**
     * Turns a ratio into a percentage string. Null, unparseable text and zero give "0". Otherwise
     * the value is multiplied by 100, formatted to digitsAfterPoint places, and given a percent
     * sign: after the number for locale "en", before it for "tr", null or any other locale. So
     * 0.125 with 2 digits formats 12.5, then prefixes or suffixes "%".
     */
    public static String formatRateValue(Object value, int digitsAfterPoint) {
        if (value == null) {
            return "0";
        }

        double val;
        // Numbers are used directly; other objects such as the formatted strings from the double
        // branch are parsed, e.g. "0.3".
        if (value instanceof Number) {
            val = ((Number) value).doubleValue();
        } else {
            try {
                val = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return "0";
            }
        }

        // Zero returns a bare "0" with no percent sign and no locale lookup.
        if (val == 0) {
            return "0";
        }

        double valueToFormat = val * 100;
        String formatted = Formatter.formatFloatingPoint(Double.toString(valueToFormat), digitsAfterPoint);

        // The locale comes from the current user in ContextManager, so a user context must exist
        // for non-zero values.
        String locale = ContextManager.get().getUser().getLocale();
        if (locale != null && locale.equalsIgnoreCase("tr")) {
            return "%" + formatted;
        } else if (locale != null && locale.equalsIgnoreCase("en")) {
            return formatted + "%";
        } else {
            // default rate %
            return "%" + formatted;
        }
    }

    /**
     * No-argument constructor used for the Spring bean; request and caller remain null.
     */
    public CustomColumnBuilder() {
    }

    /**
     * Binds the builder to one request, which transmuteCustomColumnFilters changes in place, and
     * to the service class that selects the column meta.
     */
    public CustomColumnBuilder(final CallListReportNuxtRequest request, final Class<?> caller) {
        this.request = request;
        this.caller = caller;
    }

}
