package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.CustomColumnMeta;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedPersonCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedSiteCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryPersonCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummarySiteCallNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class CallListUtil implements LoggerSupport {

    /**
     * Allowed custom columns for list reports of non-person organizations.
     */
    public static final List<String> ORG_CALL_ALL_VALUE_FILTER_COLUMNS = List.of(
    "callCount", "legCount", "duration", "cost");

    /**
     * The person variants have no callCount, so a person report titled by callCount gets the base
     * name.
     */
    public static final List<String> ORG_CALL_PERSON_VALUE_FILTER_COLUMNS = List.of(
        "legCount", "duration", "cost");

    /**
     * The detail variant adds per-outcome counts to the list columns.
     */
    public static final List<String> ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS = List.of(
    "callCount", "legCount", "duration", "cost",
        "answeredCallCount", "missedCallCount", "unansweredCallCount",
        "shortDurationCallCount", "busyCount", "faultCount");

    public static final List<String> ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS = List.of(
        "legCount", "duration", "cost",
        "answeredCallCount", "missedCallCount", "unansweredCallCount",
        "shortDurationCallCount", "busyCount", "faultCount");

    /**
     * Keys match ORG_CALL_PERSON_VALUE_FILTER_COLUMNS. Values are SQL fragments aggregated with
     * SUM; the surrounding spaces are part of each value.
     */
    public static final Map<String, String> CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("duration", " SUM(DURATION) "),
            Map.entry("cost", " SUM(COST) ")
    );

    /**
     * Same keys as the map above, but referring to raw columns without aggregation.
     */
    public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(

            Map.entry("legCount", " LEGCOUNT "),
            Map.entry("duration", " DURATION "),
            Map.entry("cost", " COST ")
    );

    /**
     * A null detail throws in the switch, and an unknown detail returns "". Only this method
     * handles "title" and "userType".
     */
    public String getDepartmentMetaName(final CallListReportNuxtRequest request, final ResourceBundle bundle) {

            return switch (request.getDetail()) {
                case "noteHeader" -> bundle.getString("department_note_header_breakdown");
                case "callType" -> bundle.getString("department_call_type_breakdown");
                case "callDir" -> bundle.getString("department_call_dir_breakdown");
                case "dirLabel" -> bundle.getString("department_dir_label_breakdown");
                case "duration" -> bundle.getString("department_duration_breakdown");
                case "title" -> bundle.getString("department_title_breakdown");
                case "userType" -> bundle.getString("department_user_type_breakdown");
                case "ringDuration" -> bundle.getString("department_ring_duration_breakdown");
                case "totalDuration" -> bundle.getString("department_total_duration_breakdown");
                case "hours" -> bundle.getString("department_hours_breakdown");
                case "days" -> bundle.getString("department_days_breakdown");
                case "months" -> bundle.getString("department_months_breakdown");
                case "quarters" -> bundle.getString("department_quarters_breakdown");
                case "years" -> bundle.getString("department_years_breakdown");
                default -> "";

            };

    }

    /**
     * Same contract as getDepartmentMetaName, but without "title" and "userType", which return ""
     * here.
     */
    public String getPersonMetaName(final CallListReportNuxtRequest request, final ResourceBundle bundle) {

            return switch (request.getDetail()) {
                case "noteHeader" -> bundle.getString("person_note_header_breakdown");
                case "callType" -> bundle.getString("person_call_type_breakdown");
                case "callDir" -> bundle.getString("person_call_dir_breakdown");
                case "dirLabel" -> bundle.getString("person_dir_label_breakdown");
                case "duration" -> bundle.getString("person_duration_breakdown");
                case "ringDuration" -> bundle.getString("person_ring_duration_breakdown");
                case "totalDuration" -> bundle.getString("person_total_duration_breakdown");
                case "hours" -> bundle.getString("person_hours_breakdown");
                case "days" -> bundle.getString("person_days_breakdown");
                case "months" -> bundle.getString("person_months_breakdown");
                case "quarters" -> bundle.getString("person_quarters_breakdown");
                case "years" -> bundle.getString("person_years_breakdown");
                default -> "";
            };


    }

    public String getCallMetaName(
        final CallListReportNuxtRequest request,
        final ResourceBundle bundle,
        final String organization,
        final boolean isList) {

        // The base name is always looked up, even when a breakdown or metric name is returned
        // instead. Any organization other than person, department or site gets the company name.
        String baseKey;
        if ("person".equalsIgnoreCase(organization)) {
            baseKey = bundle.getString("call_report_name_person");
        } else if ("department".equalsIgnoreCase(organization)) {
            baseKey = bundle.getString("call_report_name_department");
        } else if ("site".equalsIgnoreCase(organization)) {
            baseKey = bundle.getString("call_report_name_site");
        } else {
            baseKey = bundle.getString("call_report_name_company");
        }

        final var column = request.getCustomDateColumn();
        final var detail = request.getDetail();

        // With a detail but no custom column, only the breakdown name is returned. That name is ""
        // for an unknown detail, never the base name.
        if (!StringUtils.hasLength(column) && StringUtils.hasLength(detail)) {
            // organization must be non-null here; the equalsIgnoreCase checks above accept null,
            // but toLowerCase does not.
            return switch (organization.toLowerCase()) {
                case "person" -> getPersonMetaName(request, bundle);
                case "department" -> getDepartmentMetaName(request, bundle);
                case "site" -> getSiteMetaName(request, bundle);
                default -> getCompanyMetaName(request, bundle);
            };
        }

        if (StringUtils.hasLength(column) && StringUtils.hasLength(detail)) {
            final List<String> validColumns;

            if ("person".equalsIgnoreCase(organization)) {

                validColumns = isList ? ORG_CALL_PERSON_VALUE_FILTER_COLUMNS : ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS;
            } else {
                validColumns = isList ? ORG_CALL_ALL_VALUE_FILTER_COLUMNS: ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS;
            }


            // A column not allowed for this organization and mode falls back to the base name. For
            // example, callCount for person is always outside both person lists.
            if (!validColumns.contains(column)) return baseKey;

            // The column is used as given, e.g. "metric_callCount", while the organization and
            // detail keys below are lower-cased.
            final var metricKey = "metric_" + column;
            final var metricName = bundle.containsKey(metricKey) ? bundle.getString(metricKey) : "";

            final var orgKey = "organization_" + organization.toLowerCase();
            final var orgName = bundle.containsKey(orgKey) ? bundle.getString(orgKey) : "";

            final var detailKey = "detail_" + detail.toLowerCase();
            final var detailName = bundle.containsKey(detailKey) ? bundle.getString(detailKey) : "";

            // The combined title is used only when all three names are found and non-empty. For
            // example, with names "Cost", "Site" and "Day", every __metric__, __organization__ and
            // __detail__ in the pattern is replaced by them.
            if (StringUtils.hasLength(metricName) && StringUtils.hasLength(orgName) && StringUtils.hasLength(detailName)) {
                String pattern = bundle.getString("distribution_title_pattern");
                return pattern.replace("__metric__", metricName)
                    .replace("__organization__", orgName)
                    .replace("__detail__", detailName);
            }

            // This is reached only when one of the three names is missing or empty. A per-metric
            // key exists only for days, hours and months details.
            String metaName = null;
            switch (column) {
                case "callCount" -> metaName = getMetaByDetail(bundle, detail, "call_count_meta_name_by_");
                case "legCount" -> metaName = getMetaByDetail(bundle, detail, "leg_count_meta_name_by_");
                case "duration" -> metaName = getMetaByDetail(bundle, detail, "duration_meta_name_by_");
                case "cost" -> metaName = getMetaByDetail(bundle, detail, "cost_meta_name_by_");
                case "answeredCallCount" -> metaName = getMetaByDetail(bundle, detail, "answered_call_count_meta_name_by_");
                case "missedCallCount" -> metaName = getMetaByDetail(bundle, detail, "missed_call_count_meta_name_by_");
                case "unansweredCallCount" -> metaName = getMetaByDetail(bundle, detail, "unanswered_call_count_meta_name_by_");
                case "shortDurationCallCount" -> metaName = getMetaByDetail(bundle, detail, "short_duration_call_count_meta_name_by_");
                case "busyCount" -> metaName = getMetaByDetail(bundle, detail, "busy_count_meta_name_by_");
                case "faultCount" -> metaName = getMetaByDetail(bundle, detail, "fault_count_meta_name_by_");
                default -> {
                }
            }
            // A null or empty name, from an unsupported detail or an empty bundle value, falls
            // back to the base name.
            return StringUtils.hasLength(metaName) ? metaName : baseKey;
        }
        return baseKey;
    }

    /**
     * The detail is mapped to a singular suffix, e.g. "days" gives "call_count_meta_name_by_day".
     * Any other detail gives null. A missing key makes getString throw.
     */
    private String getMetaByDetail(ResourceBundle bundle, String detail, String baseKey) {
        return switch (detail) {
            case "days" -> bundle.getString(baseKey + "day");
            case "hours" -> bundle.getString(baseKey + "hour");
            case "months" -> bundle.getString(baseKey + "month");
            default -> null;
        };
    }








    /**
     * Holds the request and caller in fields. Both must be set before transmuteCustomColumnFilters
     * runs, which mutates that request.
     */
    @Service
    public static class CustomColumnBuilder {

        private CallListReportNuxtRequest request;
        private Class<?> caller;

        /**
         * True when both lists are null, or when their sizes are equal. The only caller first
         * checks that both lists are non-empty, so the size comparison never sees a null list
         * there.
         */
        private boolean doesCustomColumnIndicesMatch() {
            return request.getCustomColumnNames() == null && request.getCustomFormulas() == null
                    || request.getCustomColumnNames().size() == request.getCustomFormulas().size();
        }

        /**
         * Names are stripped first, so "  " counts as empty and fails.
         */
        private boolean isColumnNameNonEmpty() {
            return CollectionUtils.isEmpty(request.getCustomColumnNames())
                    || request.getCustomColumnNames().stream().map(String::strip).noneMatch(String::isEmpty);
        }

        private boolean isColumnFormulaNonEmpty() {
            return CollectionUtils.isEmpty(request.getCustomFormulas())
                    || request.getCustomFormulas().stream().map(String::strip).noneMatch(String::isEmpty);
        }

        // Picks the SQL column maps that match the calling report service
        private void customColumnMetaFactory() {
            // Callers are matched by exact class equality, so a subclass or proxy class matches no
            // branch and leaves the meta unset. With a null detail, the SUM-style maps are used
            // and isCountQuerySeparate is true. With a detail set, the row-detail maps are used
            // and it is false.
            if (this.caller.equals(SummaryCompanyCallNuxtService.class) ||
                    this.caller.equals(SummarySiteCallNuxtService.class) ||
                    this.caller.equals(SummaryDepartmentCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_LIST_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_LIST_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_LIST_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
            // For the person caller, a null detail selects " SUM(LEGCOUNT) "; otherwise " LEGCOUNT
            // " is used for the legCount key.
            if (this.caller.equals(SummaryPersonCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_LIST_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_LIST_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_LIST_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
            if (this.caller.equals(DetailedCompanyCallNuxtService.class) ||
                    this.caller.equals(DetailedSiteCallNuxtService.class) ||
                    this.caller.equals(DetailedDepartmentCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_DETAILS_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_DETAILS_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_DETAILS_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
            if (this.caller.equals(DetailedPersonCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_DETAILS_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_DETAILS_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_DETAILS_PERSON_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_DETAILS_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_DETAILS_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
        }

        /**
         * This method validates names and formulas, builds definitions, attaches the column meta,
         * and marks the request when final definitions exist. It throws
         * UnprocessableEntityException with a localized message on the first failure.
         */
        public void transmuteCustomColumnFilters() throws UnprocessableEntityException {

            // The message bundle follows the locale of the user in the current request context.
            var bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

            final List<CustomColumnDefinition> initialColumnDefinitions = new ArrayList<>();
            // Blank names or formulas are rejected before the count check. A null or empty list
            // passes both blank checks.
            if (!this.isColumnNameNonEmpty() || !this.isColumnFormulaNonEmpty()) {
                throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
            }

            if (!CollectionUtils.isEmpty(this.request.getCustomColumnNames()) && !CollectionUtils.isEmpty(this.request.getCustomFormulas())
                    && !this.doesCustomColumnIndicesMatch()) {
                throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
            }

            // If either list is null or empty, the request keeps no definitions, no meta and no
            // flag from this method.
            if (!CollectionUtils.isEmpty(this.request.getCustomColumnNames()) && !CollectionUtils.isEmpty(this.request.getCustomFormulas())) {
                for (int i = 0; i < this.request.getCustomColumnNames().size(); i++) {
                    String rawFormula = this.request.getCustomFormulas().get(i);

                    // Any formula containing '>', '<' or '=' is rejected before parsing, so "!=",
                    // ">=" and "<=" are all caught here. The message includes the raw formula.
                    if (rawFormula.contains(">") || rawFormula.contains("<") || rawFormula.contains("=") || rawFormula.contains("!=")) {
                        throw new UnprocessableEntityException(String.format("%s %s",
                                bundle.getString("invalid_formula"), rawFormula));
                    }
                    // Only the first formula from rangeParser is kept. An empty or null result
                    // counts as an invalid formula.
                    final List<String> formulas = ReportHelper.rangeParser(this.request.getCustomFormulas().get(i));
                    if (CollectionUtils.isEmpty(formulas)) {
                        throw new UnprocessableEntityException(String.format("%s %s",
                                bundle.getString("invalid_formula"), rawFormula));
                    }
                    initialColumnDefinitions.add(
                            CustomColumnDefinition.builder()
                                    .columnName(this.request.getCustomColumnNames().get(i))
                                    .columnFormula(formulas.get(0))
                                    .build()
                    );
                }

                // The initial definitions go onto the request, then the meta is chosen, and only
                // then is the request passed to ReportUtility. If the final list comes back empty,
                // these initial definitions stay on the request and the flag stays unset.
                this.request.setCustomColumnDefinitions(initialColumnDefinitions);
                this.customColumnMetaFactory();

                final List<CustomColumnDefinition> finalCustomColumnDefinitions = ReportUtility.getCustomColumnDefinitions(this.request);


                // Only the first invalid definition's formula is reported, even when several are
                // invalid.
                if (!finalCustomColumnDefinitions.isEmpty() &&
                        finalCustomColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
                    final var invalidFormula = finalCustomColumnDefinitions.stream().filter(CustomColumnDefinition::isInvalid)
                            .map(CustomColumnDefinition::getColumnFormula)
                            .findFirst().orElse("");

                    throw new UnprocessableEntityException(
                            String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
                }

                if (!finalCustomColumnDefinitions.isEmpty()) {
                    this.request.setHasCustomColumnDefinitions(true);
                    this.request.setCustomColumnDefinitions(finalCustomColumnDefinitions);
                }
            }
        }






    }
}
