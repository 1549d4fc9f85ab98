/*
 * Builds the display pieces of an internal call report: caller and callee labels, a localized
 * title from the request's caller and callee units, localized and sized grid column metadata, and
 * SQL range conditions from value filters. The static maps tie each report column key to its SQL
 * column name, its default width and its filter trigger, so a key added to one map usually needs
 * matching entries in the others. setAppLevelAdjustments needs the metadata attributes to still
 * hold resource keys in their text and tooltip, because it replaces them in place.
 * addFilterValuesToCount uses getValueFilterCondition once for each valid filter.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean; getLogger comes from LoggerSupport and is used for the warnings
 * logged when resources are missing.
 */
@Component
public class InternalCallReportUtility implements LoggerSupport {

    /**
     * Records entity in seen and returns true only when it was already there, so a check and a
     * mark happen in one call. Example: with an empty set, "A" gives false, and "A" again gives
     * true. The caller's set is changed by every call.
     */
    public Boolean visited(String entity, Set<String> seen) {
        return !seen.add(entity);
    }

    /**
     * Builds the label for one side of a call: isCaller picks the starter fields, otherwise the
     * end fields. A null showTitle or showRecordNo counts as false. Example: name "Ana", record
     * "42", title "Lead" with both flags on gives "Ana (42 - Lead)"; with only showRecordNo it
     * gives "Ana (42)".
     */
    public String rearrangeName(CallListReportNuxtRequest callListReportNuxtRequest, InternalCallReportNuxtEntity entity, boolean isCaller) {
        if(isCaller) {
            // The "-" placeholder is written back to the entity, so later reads of the starter
            // name also see it, not only this label.
            entity.setStarterName(!StringUtils.hasLength(entity.getStarterName()) ? "-" : entity.getStarterName());
            // Both flags on: the branches below cover all four combinations of a present or
            // missing title and record number.
            if(Objects.nonNull(callListReportNuxtRequest.getShowTitle()) && callListReportNuxtRequest.getShowTitle()
                    && Objects.nonNull(callListReportNuxtRequest.getShowRecordNo()) && callListReportNuxtRequest.getShowRecordNo()) {
                if(StringUtils.hasLength(entity.getStarterTitle()) && StringUtils.hasLength(entity.getStarterEmployeeRecordNo())) {
                    return entity.getStarterName().concat(" (").concat(entity.getStarterEmployeeRecordNo()).concat(" - ").concat(entity.getStarterTitle()).concat(")");
                } else if(StringUtils.hasLength(entity.getStarterTitle()) && !StringUtils.hasLength(entity.getStarterEmployeeRecordNo())) {
                    return entity.getStarterName().concat(" (").concat(entity.getStarterTitle()).concat(")");
                } else if (!StringUtils.hasLength(entity.getStarterTitle()) && StringUtils.hasLength(entity.getStarterEmployeeRecordNo())) {
                    return entity.getStarterName().concat(" (").concat(entity.getStarterEmployeeRecordNo()).concat(")");
                } else {
                    return entity.getStarterName();
                }
            } else if(Boolean.TRUE.equals(Objects.nonNull(callListReportNuxtRequest.getShowRecordNo()) && callListReportNuxtRequest.getShowRecordNo()) && StringUtils.hasLength(entity.getStarterEmployeeRecordNo())) {
                return entity.getStarterName().concat(" (").concat(entity.getStarterEmployeeRecordNo()).concat(")");
            } else return Boolean.TRUE.equals(Objects.nonNull(callListReportNuxtRequest.getShowTitle()) && callListReportNuxtRequest.getShowTitle()) && StringUtils.hasLength(entity.getStarterTitle()) ? entity.getStarterName().concat(" (").concat(entity.getStarterTitle()).concat(")") : entity.getStarterName();
        } else {
            // Mirror of the caller branch for the end fields; keep the two branches in step when
            // the label format changes.
            entity.setEndName(!StringUtils.hasLength(entity.getEndName()) ? "-" : entity.getEndName());
            if(Objects.nonNull(callListReportNuxtRequest.getShowTitle()) && callListReportNuxtRequest.getShowTitle()
                    && Objects.nonNull(callListReportNuxtRequest.getShowRecordNo()) && callListReportNuxtRequest.getShowRecordNo()) {
                if(StringUtils.hasLength(entity.getEndTitle()) && StringUtils.hasLength(entity.getEndEmployeeRecordNo())) {
                    return entity.getEndName().concat(" (").concat(entity.getEndEmployeeRecordNo()).concat(" - ").concat(entity.getEndTitle()).concat(")");
                } else if (StringUtils.hasLength(entity.getEndTitle()) && !StringUtils.hasLength(entity.getEndEmployeeRecordNo())) {
                    return entity.getEndName().concat(" (").concat(entity.getEndTitle()).concat(")");
                } else if (!StringUtils.hasLength(entity.getEndTitle()) && StringUtils.hasLength(entity.getEndEmployeeRecordNo())) {
                    return entity.getEndName().concat(" (").concat(entity.getEndEmployeeRecordNo()).concat(")");
                } else {
                    return entity.getEndName();
                }
            } else if(Boolean.TRUE.equals(Objects.nonNull(callListReportNuxtRequest.getShowRecordNo()) && callListReportNuxtRequest.getShowRecordNo()) && StringUtils.hasLength(entity.getEndEmployeeRecordNo())) {
                return entity.getEndName().concat(" (").concat(entity.getEndEmployeeRecordNo()).concat(")");
            } else return Boolean.TRUE.equals(Objects.nonNull(callListReportNuxtRequest.getShowTitle()) && callListReportNuxtRequest.getShowTitle()) && StringUtils.hasLength(entity.getEndTitle()) ? entity.getEndName().concat(" (").concat(entity.getEndTitle()).concat(")") : entity.getEndName();
        }
    }

    /**
     * Title is "<caller unit> -> <callee unit> <distribution>", with each part taken from the
     * resource bundle. A null or empty unit counts as "site", and any unit other than company,
     * site or department falls to Person. Example: callerUnit "Department" and an empty calleeUnit
     * give Department -> Site. getSort() must not be null, and a missing resource key throws
     * MissingResourceException out of this method.
     */
    public String prepareSanKeyTitle(ResourceBundle resourceBundle,CallListReportNuxtRequest callListReportNuxtRequest) {
        StringBuilder title = new StringBuilder();
        // Lowercasing with Locale.ENGLISH keeps the case match stable under locales with other
        // casing rules, so "COMPANY" still matches "company".
        String callerUnit = org.apache.commons.lang3.StringUtils.isEmpty(callListReportNuxtRequest.getCallerUnit()) ? "site" : callListReportNuxtRequest.getCallerUnit().toLowerCase(Locale.ENGLISH);
        String calleeUnit = org.apache.commons.lang3.StringUtils.isEmpty(callListReportNuxtRequest.getCalleeUnit()) ? "site" : callListReportNuxtRequest.getCalleeUnit().toLowerCase(Locale.ENGLISH);
        // Counts by time when the sort value contains DURATION, otherwise by call count.
        String distributionType = callListReportNuxtRequest.getSort().contains(DURATION) ? resourceBundle.getString("Time_distribution") : resourceBundle.getString("Call_count_distribution");
        switch (callerUnit) {
            case "company":
                switch(calleeUnit) {
                    case "company":
                        title.append(resourceBundle.getString("Company")).append(" -> ").append(resourceBundle.getString("Company")).append(" ").append(distributionType);
                        return title.toString();

                    case "site":
                        title.append(resourceBundle.getString("Company")).append(" -> ").append(resourceBundle.getString("Site")).append(" ").append(distributionType);
                        return title.toString();

                    case "department":
                        title.append(resourceBundle.getString("Company")).append(" -> ").append(resourceBundle.getString("Department")).append(" ").append(distributionType);
                        return title.toString();

                    // Any other callee unit, including "person" or an unknown value, is labelled
                    // Person.
                    default:
                        title.append(resourceBundle.getString("Company")).append(" -> ").append(resourceBundle.getString("Person")).append(" ").append(distributionType);
                        return title.toString();
                }

            case "site":
                switch(calleeUnit) {
                    case "company":
                        title.append(resourceBundle.getString("Site")).append(" -> ").append(resourceBundle.getString("Company")).append(" ").append(distributionType);
                        return title.toString();

                    case "site":
                        title.append(resourceBundle.getString("Site")).append(" -> ").append(resourceBundle.getString("Site")).append(" ").append(distributionType);
                        return title.toString();

                    case "department":
                        title.append(resourceBundle.getString("Site")).append(" -> ").append(resourceBundle.getString("Department")).append(" ").append(distributionType);
                        return title.toString();

                    default:
                        title.append(resourceBundle.getString("Site")).append(" -> ").append(resourceBundle.getString("Person")).append(" ").append(distributionType);
                        return title.toString();
                }

            case "department":
                switch(calleeUnit) {
                    case "company":
                        title.append(resourceBundle.getString("Department")).append(" -> ").append(resourceBundle.getString("Company")).append(" ").append(distributionType);
                        return title.toString();

                    case "site":
                        title.append(resourceBundle.getString("Department")).append(" -> ").append(resourceBundle.getString("Site")).append(" ").append(distributionType);
                        return title.toString();

                    case "department":
                        title.append(resourceBundle.getString("Department")).append(" -> ").append(resourceBundle.getString("Department")).append(" ").append(distributionType);
                        return title.toString();

                    default:
                        title.append(resourceBundle.getString("Department")).append(" -> ").append(resourceBundle.getString("Person")).append(" ").append(distributionType);
                        return title.toString();
                }

            // An unrecognised or person caller unit is labelled Person, with the same callee
            // choices as the branches above.
            default:
                switch(calleeUnit) {
                    case "company":
                        title.append(resourceBundle.getString("Person")).append(" -> ").append(resourceBundle.getString("Company")).append(" ").append(distributionType);
                        return title.toString();

                    case "site":
                        title.append(resourceBundle.getString("Person")).append(" -> ").append(resourceBundle.getString("Site")).append(" ").append(distributionType);
                        return title.toString();

                    case "department":
                        title.append(resourceBundle.getString("Person")).append(" -> ").append(resourceBundle.getString("Department")).append(" ").append(distributionType);
                        return title.toString();

                    default:
                        title.append(resourceBundle.getString("Person")).append(" -> ").append(resourceBundle.getString("Person")).append(" ").append(distributionType);
                        return title.toString();
                }
            }
        }

    /**
     * Widths and filter triggers come first; then each attribute's text and tooltip keys are
     * translated in place. After that, the four duration headers are overwritten with their
     * translated label plus a seconds or minutes suffix.
     */
    public void setAppLevelAdjustments(CallListReportNuxtRequest callListReportNuxtRequest, ResourceBundle resourceBundle, ReportMetaDataEntity reportMetaDataEntity) {
        setReportColumnWidth(reportMetaDataEntity, INTERNAL_CALL_COLUMN_WIDTHS);
        setColumnFilterTriggers(reportMetaDataEntity, INTERNAL_CALL_FILTER_COLUMN_VALUES);
        // Tooltip is translated before text. If only the text key is missing, the tooltip has
        // already changed and the text stays a raw key; the warning then shows one translated
        // value and one key.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(resourceBundle.getString(attribute.getTooltip()));
                attribute.setText(resourceBundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        try {
            // A column missing from the metadata gets a fresh Attribute that is not attached, so
            // the setters below still run and change nothing visible. getValue() must be non-null
            // on each attribute for these equals calls.
            Attribute avgResponseDurationAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(AVG_RESPONSE_DURATION)).findFirst().orElseGet(Attribute::new);
            Attribute avgRingDurationAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(AVG_RING_DURATION)).findFirst().orElseGet(Attribute::new);
            Attribute durationAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(DURATION)).findFirst().orElseGet(Attribute::new);
            Attribute avgDurationAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(AVG_DURATION)).findFirst().orElseGet(Attribute::new);
            // The average duration column is hidden whatever the duration type, even though its
            // header is still localized below.
            avgDurationAttr.setVisible(0);
            // Duration type 1 (or unset) is seconds, 2 is minutes
            if(Objects.isNull(callListReportNuxtRequest.getDurationType()) || callListReportNuxtRequest.getDurationType().equals(1)) {
                // Each header and tooltip is the translated label, a space, then the translated
                // unit word.
                avgResponseDurationAttr.setText(resourceBundle.getString("internal_call_report_header_avgResponseDuration") + " " + resourceBundle.getString("_sec_"));
                avgResponseDurationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_avgResponseDuration") + " " + resourceBundle.getString("_sec_"));
                avgRingDurationAttr.setText(resourceBundle.getString("internal_call_report_header_avgRingDuration") + " " + resourceBundle.getString("_sec_"));
                avgRingDurationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_avgRingDuration") + " " + resourceBundle.getString("_sec_"));
                durationAttr.setText(resourceBundle.getString("internal_call_report_header_duration") + " " + resourceBundle.getString("_sec_"));
                durationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_duration") + " " + resourceBundle.getString("_sec_"));
                avgDurationAttr.setText(resourceBundle.getString("internal_call_report_header_avgDuration") + " " + resourceBundle.getString("_sec_"));
                avgDurationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_avgDuration") + " " + resourceBundle.getString("_sec_"));
            } else if(callListReportNuxtRequest.getDurationType().equals(2)) {
                avgResponseDurationAttr.setText(resourceBundle.getString("internal_call_report_header_avgResponseDuration") + " " + resourceBundle.getString("_min_"));
                avgResponseDurationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_avgResponseDuration") + " " + resourceBundle.getString("_min_"));
                avgRingDurationAttr.setText(resourceBundle.getString("internal_call_report_header_avgRingDuration") + " " + resourceBundle.getString("_min_"));
                avgRingDurationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_avgRingDuration") + " " + resourceBundle.getString("_min_"));
                durationAttr.setText(resourceBundle.getString("internal_call_report_header_duration") + " " + resourceBundle.getString("_min_"));
                durationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_duration") + " " + resourceBundle.getString("_min_"));
                avgDurationAttr.setText(resourceBundle.getString("internal_call_report_header_avgDuration") + " " + resourceBundle.getString("_min_"));
                avgDurationAttr.setTooltip(resourceBundle.getString("internal_call_report_tooltip_avgDuration") + " " + resourceBundle.getString("_min_"));
            }
        } catch (MissingResourceException missingResourceException) {
            getLogger().warn(String.format("Missing Resource Exception with message: %s", missingResourceException.getMessage()));
        }
    }

    /**
     * Turns one value filter into "SQLCOL BETWEEN min AND max" for the fifteen numeric columns,
     * and "" for any other column. Example: column legCount, min "5", max " 10 " gives "TOTALLEG
     * BETWEEN  5  AND  10"; the doubled spaces come from the padded BETWEEN and AND constants and
     * do not change the SQL.
     */
    public String getValueFilterCondition(ValueFilters filter) {
        String column = filter.getColumn();
        String min = filter.getMin();
        String max = filter.getMax();
        // The map is built with Map.ofEntries, so a null column throws NullPointerException here
        // before the switch.
        String sqlColumnName = VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        // The case labels are exactly the keys of VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP, so
        // sqlColumnName is non-null whenever a range is built.
        switch (column) {
            case LEG_COUNT:
            case ANSWERED_COUNT:
            case ANSWERED_RATIO:
            case AVG_RESPONSE_DURATION:
            case UNANSWERED_COUNT:
            case UNANSWERED_RATIO:
            case MISSED_COUNT:
            case MISSED_RATIO:
            case AVG_RING_DURATION:
            case BUSY_COUNT:
            case BUSY_RATIO:
            case FAULT_COUNT:
            case FAULT_RATIO:
            case DURATION:
            case AVG_DURATION:
                // Both bounds go through toSqlNumber, so a bound that is not a number throws
                // NumberFormatException instead of reaching the SQL text.
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, toSqlNumber(min), AND, toSqlNumber(max));
            default:
                return "";
        }
    }

    /**
     * Trims, parses as BigDecimal and prints without an exponent: "1E+3" becomes "1000" and " 2.50
     * " becomes "2.50". A null value throws NullPointerException.
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Appends each valid filter's range to condition, joined by AND. The first range follows
     * condition with no joiner, so condition must end where a predicate can follow. Example:
     * condition " WHERE " and filters on legCount and busyCount give " WHERE TOTALLEG ... AND
     * TOTALBUSY ...".
     */
    public String addFilterValuesToCount(CallListReportNuxtRequest callListReportNuxtRequest, String condition) {
        StringBuilder filters = new StringBuilder(condition);
        // Only filters that ReportUtility accepts against the column map are used, so unknown
        // columns are dropped before any SQL is built.
        List<ValueFilters> validValueFilters = ReportUtility.getValidValueFilters(callListReportNuxtRequest, VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        if (!validValueFilters.isEmpty()) {
            for (int count = 0; count < validValueFilters.size(); count++) {
                ValueFilters valueFilter = validValueFilters.get(count);
                if (count > 0) {
                    filters.append(AND);
                }
                filters.append(getValueFilterCondition(valueFilter));
            }
        }
        // When no filter was added, the result is "" rather than the bare condition, so callers
        // can tell whether any filter applies.
        return filters.toString().equals(condition) ? "" : filters.toString();
    }

    /**
     * Only attributes with a null width and a key in customWidth get a width, so widths already
     * set in the metadata are kept.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue())).forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Membership is tested against columnFilter, but the value set always comes from
     * INTERNAL_CALL_FILTER_COLUMN_VALUES; setAppLevelAdjustments passes that same map.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> columnFilter) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> columnFilter.containsKey(attribute.getValue())).forEach(attribute -> attribute.setFilter(INTERNAL_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue())));
    }

    /**
     * Padded with spaces so they can be concatenated straight into SQL text.
     */
    public static final String BETWEEN = " BETWEEN ";
    public static final String AND = " AND ";
    /**
     * Column key of the name column; it has a width but no SQL column or filter trigger.
     */
    public static final String CALLER_CALLEE_NAME = "callerCalleeName";
    /**
     * Each key below must equal an attribute's value in the report metadata for widths, filters
     * and header rewrites to find the column.
     */
    public static final String LEG_COUNT = "legCount";
    public static final String ANSWERED_COUNT = "answeredCount";
    public static final String ANSWERED_RATIO = "answeredRatio";
    public static final String AVG_RESPONSE_DURATION = "avgResponseDuration";
    public static final String UNANSWERED_COUNT = "unansweredCount";
    public static final String UNANSWERED_RATIO = "unansweredRatio";
    public static final String MISSED_COUNT = "missedCount";
    public static final String MISSED_RATIO = "missedRatio";
    public static final String AVG_RING_DURATION = "avgRingDuration";
    public static final String BUSY_COUNT = "busyCount";
    public static final String BUSY_RATIO = "busyRatio";
    public static final String FAULT_COUNT = "faultCount";
    public static final String FAULT_RATIO = "faultRatio";
    public static final String DURATION = "duration";
    public static final String AVG_DURATION = "avgDuration";
    /**
     * Filter trigger placed on every filterable column by setColumnFilterTriggers.
     */
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final List<String> AVG_COLUMNS = List.of(AVG_RESPONSE_DURATION, AVG_RING_DURATION);
    /**
     * Maps each filterable column key to its SQL column name. It also decides which filters
     * getValidValueFilters keeps, so a new filterable column needs an entry here and a case in
     * getValueFilterCondition.
     */
    public static final Map<String, String> VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP =
            Map.ofEntries(
                    Map.entry(LEG_COUNT, "TOTALLEG"),
                    Map.entry(ANSWERED_COUNT, "TOTALANSWERED"),
                    Map.entry(ANSWERED_RATIO, "TOTALANSWEREDRATIO"),
                    Map.entry(AVG_RESPONSE_DURATION, "TOTALAVGRESPONSEDURATION"),
                    Map.entry(UNANSWERED_COUNT, "TOTALUNANSWERED"),
                    Map.entry(UNANSWERED_RATIO, "TOTALUNANSWEREDRATIO"),
                    Map.entry(MISSED_COUNT, "TOTALMISSED"),
                    Map.entry(MISSED_RATIO, "TOTALMISSEDRATIO"),
                    Map.entry(AVG_RING_DURATION, "TOTALAVGRINGDURATION"),
                    Map.entry(BUSY_COUNT, "TOTALBUSY"),
                    Map.entry(BUSY_RATIO, "TOTALBUSYRATIO"),
                    Map.entry(FAULT_COUNT, "TOTALFAULT"),
                    Map.entry(FAULT_RATIO, "TOTALFAULTRATIO"),
                    Map.entry(DURATION, "TOTALDURATION"),
                    Map.entry(AVG_DURATION, "TOTALAVGDURATION")
            );
    private final IReportOptionsService reportOptionsService;
    private final IReportMetaDataService reportMetaDataService;

    /**
     * Default widths applied by setReportColumnWidth to columns whose metadata has no width.
     */
    public static final Map<String, Integer> INTERNAL_CALL_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(CALLER_CALLEE_NAME,240),
            Map.entry(LEG_COUNT,110),
            Map.entry(ANSWERED_COUNT,150),
            Map.entry(ANSWERED_RATIO,165),
            Map.entry(AVG_RESPONSE_DURATION,175),
            Map.entry(UNANSWERED_COUNT,185),
            Map.entry(UNANSWERED_RATIO,200),
            Map.entry(MISSED_COUNT,205),
            Map.entry(MISSED_RATIO,220),
            Map.entry(AVG_RING_DURATION,230),
            Map.entry(BUSY_COUNT,120),
            Map.entry(BUSY_RATIO,140),
            Map.entry(FAULT_COUNT,115),
            Map.entry(FAULT_RATIO,130),
            Map.entry(DURATION,135),
            Map.entry(AVG_DURATION,165)
    );

    /**
     * Each numeric column gets the same value-filter trigger; the name column has none, so it gets
     * no value filter.
     */
    private static final Map<String, String> INTERNAL_CALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(LEG_COUNT,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ANSWERED_COUNT,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(ANSWERED_RATIO,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(AVG_RESPONSE_DURATION,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(UNANSWERED_COUNT,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(UNANSWERED_RATIO,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(MISSED_COUNT,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(MISSED_RATIO,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(AVG_RING_DURATION,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(BUSY_COUNT,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(BUSY_RATIO,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(FAULT_COUNT,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(FAULT_RATIO,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(DURATION,VALUE_FILTER_COLUMN_VALUE),
            Map.entry(AVG_DURATION,VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Spring injects both services through this constructor.
     */
    public InternalCallReportUtility(final IReportOptionsService reportOptionsService, final IReportMetaDataService reportMetaDataService) {
        this.reportOptionsService = reportOptionsService;
        this.reportMetaDataService = reportMetaDataService;
    }
}
