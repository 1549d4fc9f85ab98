/*
 * Turns a flat map of string form fields into an OrganizationGsm request for the travels report.
 * The base mapper fills the request first, and then each known key, when present and non-empty, is
 * parsed into typed fields: ids, search text, wildcard numbers, three period blocks (t1, t2, t3)
 * with their date bounds, range filters, travel-day expressions, tariff JSON, job filters and a
 * days-left expression. The request is then merged with the favourite-report request attached to
 * it. Messages come from the "messages" bundle in the caller's locale, and any failure while
 * parsing becomes a BadRequestException.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so callers get it through injection. The generic arguments fix
 * the input as a map of form keys to string values and the output as OrganizationGsm.
 */
@Component
public class TravelsReportRequestMapper extends BaseReportRequestMapper<OrganizationGsm, Map<String, String>> {

    /**
     * Hands all three services to BaseReportRequestMapper; this class keeps no state of its own,
     * so one instance can serve every request.
     */
    public TravelsReportRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    /**
     * Builds the request in a fixed order: bundle, base mapping, plain fields, period blocks,
     * filters, then the favourite merge. The order matters because the period blocks read values
     * parsed earlier (start/end types, deltas, units, time unit, delta parameter). Every lookup is
     * guarded by a null-or-empty check, so an absent or empty key leaves the field as the base
     * mapper set it.
     */
    @Override
    public OrganizationGsm map(Map<String, String> mapForm) throws BadRequestException {
        // Resolved outside the try block, so the catch below can always build a localized message;
        // a failure here propagates unchanged.
        ResourceBundle bundle;

        // With no context the message language falls back to English; otherwise the current user's
        // locale string picks the bundle.
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        // Base mapping runs first, so every setter below overrides or adds to what the base mapper
        // already put on the request, including the favourite-report request read at the end.
        OrganizationGsm request = super.map(mapForm);

        // Everything up to the merge sits in one try block. Any exception raised inside, whether a
        // NumberFormatException, a JSON error, an index error or a BadRequestException thrown on
        // purpose, ends in the catch and comes out as a BadRequestException with the
        // Invalid_Request text.
        try {
            // The String.valueOf wrapper changes nothing for a non-null String; the real test is
            // that the value is neither null nor empty. A non-numeric value such as "abc" makes
            // parseInt throw and so rejects the whole request.
            if (Objects.nonNull(mapForm.get("site_id")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("site_id")))) {
                request.setSiteId(Integer.parseInt((mapForm.get("site_id"))));
            }

            if (Objects.nonNull(mapForm.get("company_id")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("company_id")))) {
                request.setCompanyId(Integer.parseInt((mapForm.get("company_id"))));
            }

            if (Objects.nonNull(mapForm.get("travelId")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("travelId")))) {
                request.setTravelId(Integer.parseInt((mapForm.get("travelId"))));
            }

            // Page id, start and end are copied as raw strings without parsing.
            if (Objects.nonNull(mapForm.get("pageId")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("pageId")))) {
                request.setRequestPageId(mapForm.get("pageId"));
            }

            if (Objects.nonNull(mapForm.get("start")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("start")))) {
                request.setStart(mapForm.get("start"));
            }

            if (Objects.nonNull(mapForm.get("end")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("end")))) {
                request.setEnd(mapForm.get("end"));
            }

            if (Objects.nonNull(mapForm.get("travel_notes")) && !StringUtils.isEmpty(mapForm.get("travel_notes"))) {
                request.setTravelNotes(mapForm.get("travel_notes"));
            }

            if (Objects.nonNull(mapForm.get("country")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("country")))) {
                request.setCountryCode(Integer.parseInt((mapForm.get("country"))));
            }

            // Only presence is tested: any non-empty value, even "0" or "false", sets the detail
            // flag to 1. An absent key leaves whatever the base mapper set.
            if (Objects.nonNull(mapForm.get("show_details")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("show_details")))) {
                request.setShowDetail(1);
            }

            // The three removals run in sequence on the search text; for example "ab--c;d'e"
            // becomes "abcde".
            if (Objects.nonNull(mapForm.get("find")) && !StringUtils.isEmpty(mapForm.get("find"))) {
                request.setSearch(mapForm.get("find").replace("--", "").replace(";", "").replace("'", ""));
            }

            // Comma-separated ids are stripped, passed through escapeString and parsed, so "1, 3"
            // gives [1, 3]. The stream's toList result is unmodifiable, so it is copied into an
            // ArrayList to keep the stored list mutable.
            if (Objects.nonNull(mapForm.get("line_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("line_type")))) {
                request.setLineTypes(new ArrayList<>(Arrays.stream(mapForm.get("line_type").split(","))
                        .map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Integer::parseInt).toList()));
            }

            // Each comma-separated number is escaped, but unlike line_type it is not stripped, so
            // surrounding spaces are kept.
            if (Objects.nonNull(mapForm.get("gsm_no")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("gsm_no")))) {
                String[] splitGsmNo = mapForm.get("gsm_no").split(",");
                List<String> lineGsmNo = new ArrayList<>();
                for(String gsmNo : splitGsmNo){
                    gsmNo = ReportUtility.escapeString(gsmNo);
                    // User wildcards are rewritten to SQL LIKE wildcards: "*" matches any run of
                    // characters and "?" exactly one, so "532*" becomes "532%" and "53?1" becomes
                    // "53_1".
                    gsmNo = gsmNo.replace("*", "%").replace("?", "_");
                    lineGsmNo.add(gsmNo);
                }
                request.setGsmNumber(lineGsmNo);
            }

            if (Objects.nonNull(mapForm.get("operator")) && !StringUtils.isEmpty(mapForm.get("operator"))) {
                request.setOperator(mapForm.get("operator"));
            }

            // The t1, t2 and t3 start/end type, delta and unit fields are parsed here, ahead of
            // the period blocks below, because those blocks pass them into DateRangeParams.
            if (Objects.nonNull(mapForm.get("t1_start_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_type")))) {
                request.setT1StartType(Integer.parseInt(String.valueOf(mapForm.get("t1_start_type"))));
            }

            if (Objects.nonNull(mapForm.get("t1_end_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_end_type")))) {
                request.setT1EndType(Integer.parseInt(String.valueOf(mapForm.get("t1_end_type"))));
            }

            if (Objects.nonNull(mapForm.get("t1_start_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_delta")))) {
                request.setT1StartDelta(Integer.parseInt(String.valueOf(mapForm.get("t1_start_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t1_end_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_end_delta")))) {
                request.setT1EndDelta(Integer.parseInt(String.valueOf(mapForm.get("t1_end_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t1_start_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_unit")))) {
                request.setT1StartUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_start_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t1_end_unit")) && !StringUtils.isEmpty(String.valueOf(String.valueOf(mapForm.get("t1_end_unit"))))) {
                request.setT1EndUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_end_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t2_start_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_type")))) {
                request.setT2StartType(Integer.parseInt(String.valueOf(mapForm.get("t2_start_type"))));
            }

            if (Objects.nonNull(mapForm.get("t2_end_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_type")))) {
                request.setT2EndType(Integer.parseInt(String.valueOf(mapForm.get("t2_end_type"))));
            }

            if (Objects.nonNull(mapForm.get("t2_start_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_delta")))) {
                request.setT2StartDelta(Integer.parseInt(String.valueOf(mapForm.get("t2_start_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t2_end_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_delta")))) {
                request.setT2EndDelta(Integer.parseInt(String.valueOf(mapForm.get("t2_end_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t2_start_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_unit")))) {
                request.setT2StartUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_start_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t2_end_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_unit")))) {
                request.setT2EndUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_end_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t3_start_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_start_type")))) {
                request.setT3StartType(Integer.parseInt(String.valueOf(mapForm.get("t3_start_type"))));
            }

            if (Objects.nonNull(mapForm.get("t3_end_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_end_type")))) {
                request.setT3EndType(Integer.parseInt(String.valueOf(mapForm.get("t3_end_type"))));
            }

            if (Objects.nonNull(mapForm.get("t3_start_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_start_delta")))) {
                request.setT3StartDelta(Integer.parseInt(String.valueOf(mapForm.get("t3_start_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t3_end_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_end_delta")))) {
                request.setT3EndDelta(Integer.parseInt(String.valueOf(mapForm.get("t3_end_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t3_start_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_start_unit")))) {
                request.setT3StartUnit(Integer.parseInt(String.valueOf(mapForm.get("t3_start_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t3_end_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_end_unit")))) {
                request.setT3EndUnit(Integer.parseInt(String.valueOf(mapForm.get("t3_end_unit"))));
            }


            //t1
            if ((Objects.nonNull(mapForm.get("t1_date_start")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_start")))) &&
                    (Objects.nonNull(mapForm.get("t1_date_end")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_end"))))) {
                // Explicit dates are used only when both start and end are given. They are widened
                // to whole days, so a day D becomes "D 00:00:00" and the end "D 23:59:59"; one
                // bound on its own is ignored.
                request.setT1DateStart(String.valueOf(mapForm.get("t1_date_start")).concat(" 00:00:00"));
                request.setT1DateEnd(String.valueOf(mapForm.get("t1_date_end")).concat(" 23:59:59"));
            }
            // The delta parameter and time unit are read before the date type on purpose, because
            // the date-type branch checks both to choose which DateRangeParams form to build.
            if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_delta_parameter")))) {
                request.setT1DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t1_delta_parameter"))));
            }
            if (Objects.nonNull(mapForm.get("t1_time_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_time_unit")))) {
                request.setT1TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_time_unit"))));
            }
            // With a date type present, its value is stored and the dates may be computed from it.
            // Without one, the else branch at the end assigns the default type only if the base
            // mapper left the field null.
            if (Objects.nonNull(mapForm.get("t1_date_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_type")))) {
                request.setT1DateType(Integer.parseInt(String.valueOf(mapForm.get("t1_date_type"))));
                // By Java precedence the test reads (favourite id present AND both dates set) OR
                // (both dates unset). Computed dates therefore replace explicit ones only when a
                // favourite report is being loaded; with no explicit dates they are always
                // computed from the type. The favourite id is read from the raw form, not from the
                // request.
                if ((Objects.nonNull(mapForm.get("favouriteReportId")) && org.springframework.util.StringUtils.hasLength(mapForm.get("favouriteReportId"))) &&
                        (Objects.nonNull(request.getT1DateStart()) && Objects.nonNull(request.getT1DateEnd())) ||
                        (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd()))) {
                    DateRange dates;
                    // The delta parameter and time unit are passed only when both are present;
                    // otherwise both go in as null, so one of them alone is never forwarded.
                    if(Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())){
                        DateRangeParams params = new DateRangeParams(
                                request.getT1DateType(), null, null,
                                request.getT1DeltaParameter(),
                                request.getT1TimeUnit(), request.getT1StartType(),request.getT1EndType(),
                                request.getT1StartDelta(), request.getT1EndDelta(),
                                request.getT1StartUnit(), request.getT1EndUnit(),
                                request.getAlignStart(), request.getExcludeLastPeriod(),false,true
                        );
                        // Align-start and exclude-last-period are not assigned in this method, so
                        // the values the base mapper left on the request are what reach the
                        // helper.
                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    } else {
                        // Same arguments as the branch above, except the delta parameter and time
                        // unit slots are null.
                        DateRangeParams params = new DateRangeParams(
                                request.getT1DateType(), null, null,
                                null, null,request.getT1StartType(),
                                request.getT1EndType(),
                                request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(),
                                request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(),
                                false,true
                        );

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    }
                    // The helper's dates overwrite any explicit t1 dates set earlier in this
                    // method.
                    request.setT1DateStart(dates.getStartDate());
                    request.setT1DateEnd(dates.getEndDate());

                }
            } else if(Objects.isNull(request.getT1DateType())) {
                // Reached only when no t1_date_type key was sent and the base mapper set none, so
                // an existing type is never overwritten.
                request.setT1DateType(8);
            }
            // Extra periods come as "a/b" pairs separated by commas, for example "A/B,C/D". Each
            // half is trimmed and widened to full-day bounds like the single start/end pair.
            if (Objects.nonNull(mapForm.get("t1_date_ranges")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_ranges")))) {
                List<DateRange> dateRangeList = new ArrayList<>();
                String[] dateRanges = String.valueOf(mapForm.get("t1_date_ranges")).split(",");
                for (int i = 0; i < dateRanges.length; i++) {
                    DateRange dateRange = new DateRange();
                    // A pair with no "/" makes index 1 out of range, which the catch turns into a
                    // rejected request. Text after a second "/" is ignored.
                    dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                    dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                    dateRangeList.add(dateRange);
                }
                request.setT1DateRanges(dateRangeList);
            }

            //t2
            if ((Objects.nonNull(mapForm.get("t2_date_start")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_start")))) &&
                    (Objects.nonNull(mapForm.get("t2_date_end")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_end"))))) {
                // The t2 block mirrors t1 step for step: both explicit bounds are needed, and each
                // is widened to a full day.
                request.setT2DateStart(String.valueOf(mapForm.get("t2_date_start")).concat(" 00:00:00"));
                request.setT2DateEnd(String.valueOf(mapForm.get("t2_date_end")).concat(" 23:59:59"));
            }
            if (Objects.nonNull(mapForm.get("t2_delta_parameter")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_delta_parameter")))) {
                request.setT2DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t2_delta_parameter"))));
            }
            if (Objects.nonNull(mapForm.get("t2_time_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_time_unit")))) {
                request.setT2TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_time_unit"))));
            }
            // Same date-type handling as t1, using the t2 fields parsed earlier.
            if (Objects.nonNull(mapForm.get("t2_date_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_type")))) {
                request.setT2DateType(Integer.parseInt(String.valueOf(mapForm.get("t2_date_type"))));
                // Same precedence as for t1: (favourite id AND both t2 dates set) OR (both t2
                // dates unset).
                if ((Objects.nonNull(mapForm.get("favouriteReportId")) && org.springframework.util.StringUtils.hasLength(mapForm.get("favouriteReportId"))) &&
                        (Objects.nonNull(request.getT2DateStart()) && Objects.nonNull(request.getT2DateEnd())) ||
                        (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd()))) {
                    DateRange dates;
                    if(Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())){
                        DateRangeParams params = new DateRangeParams(
                                request.getT2DateType(), null, null,
                                request.getT2DeltaParameter(),
                                request.getT2TimeUnit(), request.getT2StartType(),
                                request.getT2EndType(),request.getT2StartDelta(),
                                request.getT2EndDelta(),request.getT2StartUnit(),
                                request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(),
                                false,true
                        );
                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    } else {
                        DateRangeParams params = new DateRangeParams(
                                request.getT2DateType(), null, null,
                                null, null, request.getT2StartType(),
                                request.getT2EndType(), request.getT2StartDelta(),
                                request.getT2EndDelta(),request.getT2StartUnit(),
                                request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(),
                                false,true
                        );

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    }
                    request.setT2DateStart(dates.getStartDate());
                    request.setT2DateEnd(dates.getEndDate());

                }
            } else if(Objects.isNull(request.getT2DateType())) {
                // Default t2 type, assigned only when neither the form nor the base mapper
                // supplied one.
                request.setT2DateType(8);
            }
            // Same "start/end" pair parsing as t1_date_ranges, stored on the t2 list.
            if (Objects.nonNull(mapForm.get("t2_date_ranges")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_ranges")))) {
                List<DateRange> dateRangeList = new ArrayList<>();
                String[] dateRanges = String.valueOf(mapForm.get("t2_date_ranges")).split(",");
                for (int i = 0; i < dateRanges.length; i++) {
                    DateRange dateRange = new DateRange();
                    dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                    dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                    dateRangeList.add(dateRange);
                }
                request.setT2DateRanges(dateRangeList);
            }

            //t3
            if ((Objects.nonNull(mapForm.get("t3_date_start")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_date_start")))) &&
                    (Objects.nonNull(mapForm.get("t3_date_end")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_date_end"))))) {
                // The t3 block repeats the t1 and t2 logic on the t3 fields.
                request.setT3DateStart(String.valueOf(mapForm.get("t3_date_start")).concat(" 00:00:00"));
                request.setT3DateEnd(String.valueOf(mapForm.get("t3_date_end")).concat(" 23:59:59"));
            }
            if (Objects.nonNull(mapForm.get("t3_delta_parameter")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_delta_parameter")))) {
                request.setT3DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t3_delta_parameter"))));
            }
            if (Objects.nonNull(mapForm.get("t3_time_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_time_unit")))) {
                request.setT3TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t3_time_unit"))));
            }
            if (Objects.nonNull(mapForm.get("t3_date_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_date_type")))) {
                request.setT3DateType(Integer.parseInt(String.valueOf(mapForm.get("t3_date_type"))));
                // Same precedence as for t1: (favourite id AND both t3 dates set) OR (both t3
                // dates unset).
                if ((Objects.nonNull(mapForm.get("favouriteReportId")) && org.springframework.util.StringUtils.hasLength(mapForm.get("favouriteReportId"))) &&
                        (Objects.nonNull(request.getT3DateStart()) && Objects.nonNull(request.getT3DateEnd())) ||
                        (Objects.isNull(request.getT3DateStart()) && Objects.isNull(request.getT3DateEnd()))) {
                    DateRange dates;
                    if(Objects.nonNull(request.getT3TimeUnit()) && Objects.nonNull(request.getT3DeltaParameter())){
                        DateRangeParams params = new DateRangeParams(
                                request.getT3DateType(), null, null,
                                request.getT3DeltaParameter(),
                                request.getT3TimeUnit(),request.getT3StartType(),
                                request.getT3EndType(),request.getT3StartDelta(),
                                request.getT3EndDelta(),request.getT3StartUnit(),
                                request.getT3EndUnit(),request.getAlignStart(),request.getExcludeLastPeriod(),
                                false,true
                        );
                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    } else {
                        DateRangeParams params = new DateRangeParams(
                                request.getT3DateType(), null, null,
                                null, null,
                                request.getT3StartType(), request.getT3EndType(),
                                request.getT3StartDelta(), request.getT3EndDelta(),
                                request.getT3StartUnit(),
                                request.getT3EndUnit(), request.getAlignStart(),
                                request.getExcludeLastPeriod(),false,true
                        );

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    }
                    request.setT3DateStart(dates.getStartDate());
                    request.setT3DateEnd(dates.getEndDate());

                }
            } else if(Objects.isNull(request.getT3DateType())){
                // Default t3 type, assigned under the same condition as for t1 and t2.
                request.setT3DateType(8);
            }
            if (Objects.nonNull(mapForm.get("t3_date_ranges")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t3_date_ranges")))) {
                List<DateRange> dateRangeList = new ArrayList<>();
                String[] dateRanges = String.valueOf(mapForm.get("t3_date_ranges")).split(",");
                for (int i = 0; i < dateRanges.length; i++) {
                    DateRange dateRange = new DateRange();
                    dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                    dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                    dateRangeList.add(dateRange);
                }
                request.setT3DateRanges(dateRangeList);
            }

            // Destinations stay strings and are neither trimmed nor escaped, so "A, B" keeps the
            // space before "B".
            if (Objects.nonNull(mapForm.get("destination")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("destination")))) {
                String[] destinationList = String.valueOf(mapForm.get("destination")).split(",");
                request.setDestination(new ArrayList<>(Arrays.asList(destinationList)));
            }

            // Statuses are parsed as shorts after strip and escape, so a value outside the short
            // range fails parsing and rejects the request.
            if (Objects.nonNull(mapForm.get("status")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("status")))) {
                request.setStatus(new ArrayList<>(Arrays.stream(mapForm.get("status").split(",")).map(String::strip)
                        .map(ReportUtility::escapeString).map(Short::parseShort).toList()));
            }

            // Both lists must be non-empty. They are split independently, and pairing values with
            // keys, including lists of different lengths, is left to convertNuxtValueFilters.
            if (Objects.nonNull(mapForm.get("value_filter_values")) && org.springframework.util.StringUtils.hasLength(mapForm.get("value_filter_values")) &&
                    Objects.nonNull(mapForm.get("value_filter_keys")) && org.springframework.util.StringUtils.hasLength(mapForm.get("value_filter_keys"))) {
                String[] splittedValuesList = String.valueOf(mapForm.get("value_filter_values")).split(",");
                String[] splittedKeysList = String.valueOf(mapForm.get("value_filter_keys")).split(",");
                List<String> values = new ArrayList<>(Arrays.asList(splittedValuesList));
                List<String> keys = new ArrayList<>(Arrays.asList(splittedKeysList));
                request.setValueFilters(ReportHelper.convertNuxtValueFilters(values, keys));
            }


            // The raw value is stored first so it can be read back through the getter, escaped and
            // parsed. Only the first element of the parsed list is kept, replacing the raw value.
            if (Objects.nonNull(mapForm.get("total_count")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("total_count")))) {
                request.setTotalCount(mapForm.get("total_count"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getTotalCount()));
                // An unparseable range gives an empty list and a BadRequestException. Because it
                // is thrown inside the try, the caller receives the Invalid_Request text rather
                // than Invalid_parameter_set.
                if (data.size() == 0) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else {
                    request.setTotalCount(data.get(0));
                }
            }

            // Pending, refused, planned, ongoing and ended follow the same store, parse and
            // keep-first pattern as total_count.
            if (Objects.nonNull(mapForm.get("pending")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("pending")))) {
                request.setPending(mapForm.get("pending"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getPending()));
                if (data.size() == 0) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else {
                    request.setPending(data.get(0));
                }
            }

            if (Objects.nonNull(mapForm.get("refused")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("refused")))) {
                request.setRefused(mapForm.get("refused"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getRefused()));
                if (data.size() == 0) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else {
                    request.setRefused(data.get(0));
                }
            }

            if (Objects.nonNull(mapForm.get("planned")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("planned")))) {
                request.setPlanned(mapForm.get("planned"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getPlanned()));
                if (data.size() == 0) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else {
                    request.setPlanned(data.get(0));
                }
            }

            if (Objects.nonNull(mapForm.get("ongoing")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("ongoing")))) {
                request.setOngoing(mapForm.get("ongoing"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getOngoing()));
                if (data.size() == 0) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else {
                    request.setOngoing(data.get(0));
                }
            }

            if (Objects.nonNull(mapForm.get("ended")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("ended")))) {
                request.setEnded(mapForm.get("ended"));
                List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getEnded()));
                if (data.size() == 0) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                } else {
                    request.setEnded(data.get(0));
                }
            }

            // The travel-day expression is parsed into a throwaway OrganizationGsm used only as a
            // carrier. Only the fields read below are copied into the real request.
            if (Objects.nonNull(mapForm.get("travelDay")) && !StringUtils.isEmpty(mapForm.get("travelDay"))) {
                String raw = mapForm.get("travelDay");
                OrganizationGsm f = TravelsReportUtility.parse(raw);

                // Sum-based mode can only be switched on here: a false or null result leaves the
                // request's flag as it was.
                if(Objects.nonNull(f.getSumBased())){
                    if(f.getSumBased()) {
                        request.setSumBased(true);
                    }
                }

                // An operator form (op plus number) takes precedence over a min/max range, and
                // only one of the two is copied. The maximum is read whenever a minimum exists, so
                // the parser must return both together.
                if (f.getDurationOp() != null) {
                    request.setDurationOp(f.getDurationOp());
                    request.setDurationNum(f.getDurationNum());
                } else if (f.getMinDuration() != null) {
                    request.setMinTravelDay(f.getMinDuration().toString());
                    request.setMaxTravelDay(f.getMaxDuration().toString());
                }

                // The trip-day part is chosen the same way, independently of the duration part, so
                // one expression can set both a duration and a trip-day filter.
                if (f.getTripDayOp() != null) {
                    request.setTripDayOp(f.getTripDayOp());
                    request.setTripDayNum(f.getTripDayNum());
                } else if (f.getMinTripDay() != null) {
                    request.setMinTripDay(f.getMinTripDay());
                    request.setMaxTripDay(f.getMaxTripDay());
                }
            }

            // Same parsing as travelDay, written to the after-bill fields; unlike the other two
            // expressions, this block does not read the sum-based flag.
            if (Objects.nonNull(mapForm.get("travelDayAfterBill")) && !StringUtils.isEmpty(mapForm.get("travelDayAfterBill"))) {
                String raw = mapForm.get("travelDayAfterBill");
                OrganizationGsm f = TravelsReportUtility.parse(raw);

                if (f.getDurationOp() != null) {
                    request.setDurationOpAfterBill(f.getDurationOp());
                    request.setDurationNumAfterBill(f.getDurationNum());
                } else if (f.getMinDuration() != null) {
                    request.setMinTravelDayAfterBill(f.getMinDuration().toString());
                    request.setMaxTravelDayAfterBill(f.getMaxDuration().toString());
                }

                if (f.getTripDayOp() != null) {
                    request.setTripDayOpAfterBill(f.getTripDayOp());
                    request.setTripDayNumAfterBill(f.getTripDayNum());
                } else if (f.getMinTripDay() != null) {
                    request.setMinTripDayAfterBill(f.getMinTripDay());
                    request.setMaxTripDayAfterBill(f.getMaxTripDay());
                }
            }

            // Same parsing as travelDay, written to the before-bill fields, including the
            // before-bill sum-based flag.
            if (Objects.nonNull(mapForm.get("travelDayBeforeBill")) && !StringUtils.isEmpty(mapForm.get("travelDayBeforeBill"))) {
                String raw = mapForm.get("travelDayBeforeBill");
                OrganizationGsm f = TravelsReportUtility.parse(raw);

                if(Objects.nonNull(f.getSumBased())){
                    if(f.getSumBased()) {
                        request.setSumBasedBeforeBill(true);
                    }
                }

                if (f.getDurationOp() != null) {
                    request.setDurationOpBeforeBill(f.getDurationOp());
                    request.setDurationNumBeforeBill(f.getDurationNum());
                } else if (f.getMinDuration() != null) {
                    request.setMinTravelDayBeforeBill(f.getMinDuration().toString());
                    request.setMaxTravelDayBeforeBill(f.getMaxDuration().toString());
                }

                if (f.getTripDayOp() != null) {
                    request.setTripDayOpBeforeBill(f.getTripDayOp());
                    request.setTripDayNumBeforeBill(f.getTripDayNum());
                } else if (f.getMinTripDay() != null) {
                    request.setMinTripDayBeforeBill(f.getMinTripDay());
                    request.setMaxTripDayBeforeBill(f.getMaxTripDay());
                }
            }

            // Expects a JSON array of objects, each with optional "include" and "exclude" arrays
            // of objects carrying an integer "id".
            if(Objects.nonNull(mapForm.get("currentTariffValues")) && !StringUtils.isEmpty(mapForm.get("currentTariffValues"))){
                // A value starting with "%" is treated as URL-encoded and decoded as UTF-8 first;
                // any other value is parsed as JSON directly.
                String currentTariffValuesString = mapForm.get("currentTariffValues").startsWith("%") ? URLDecoder.decode(mapForm.get("currentTariffValues"), StandardCharsets.UTF_8) : mapForm.get("currentTariffValues");
                JSONArray currentTariffValuesArray = new JSONArray(currentTariffValuesString);
                List<TariffeValue> currentTariffValuesList = new ArrayList<>();

                for (int i = 0; i < currentTariffValuesArray.length(); i++) {
                    JSONObject tariffValueObj = currentTariffValuesArray.getJSONObject(i);

                    List<Integer> includes = new ArrayList<>();
                    List<Integer> excludes = new ArrayList<>();

                    // Elements without an "id" are skipped. An element that is not an object, or a
                    // non-integer id, throws and rejects the request.
                    if (tariffValueObj.has("include")) {
                        JSONArray includeArray = tariffValueObj.getJSONArray("include");
                        for (int j = 0; j < includeArray.length(); j++) {
                            JSONObject includeObj = includeArray.getJSONObject(j);
                            if (includeObj.has("id")) {
                                includes.add(includeObj.getInt("id"));
                            }
                        }
                    }

                    if (tariffValueObj.has("exclude")) {
                        JSONArray excludeArray = tariffValueObj.getJSONArray("exclude");
                        for (int j = 0; j < excludeArray.length(); j++) {
                            JSONObject excludeObj = excludeArray.getJSONObject(j);
                            if (excludeObj.has("id")) {
                                excludes.add(excludeObj.getInt("id"));
                            }
                        }
                    }

                    // Entries with no ids on either side are dropped; for example
                    // [{"include":[{"id":4}]}] yields one value with includes [4] and an empty
                    // excludes list.
                    if(!includes.isEmpty() || !excludes.isEmpty()) {
                        TariffeValue tariffValue = TariffeValue.builder()
                                .includes(includes)
                                .excludes(excludes)
                                .build();

                        currentTariffValuesList.add(tariffValue);
                    }
                }

                // If every entry was dropped the field is left untouched rather than set to an
                // empty list.
                if(!currentTariffValuesList.isEmpty()) {
                    request.setCurrentTariffValues(currentTariffValuesList);
                }
            }

            // The Apache isEmpty check also covers a missing key, so no separate null test is
            // needed. Process types are validated only when job dates are sent.
            if(!StringUtils.isEmpty(mapForm.get("job_date"))) {
                // Any value outside this set rejects the request; -7 is exclusive, as shown below.
                List<Integer> validJobDates = List.of(1, 2, 3, -7);
                List<Integer> jobDates = Arrays.stream(mapForm.get("job_date").split(",")).map(String::strip).map(Integer::parseInt).toList();
                for(int jobDate: jobDates) {
                    if(!validJobDates.contains(jobDate)) {
                        throw new BadRequestException(bundle.getString("Invalid_Request"));
                    }
                }

                // -7 overrides everything else: "1,-7" is stored as [-7] alone. Otherwise the list
                // is copied into a mutable ArrayList.
                if(jobDates.contains(-7)) {
                    request.setJobDate(Collections.singletonList(-7));
                } else {
                    request.setJobDate(new ArrayList<>(jobDates));
                }

                // Process types are required whenever job dates are given; an absent or empty key
                // rejects the request.
                if(StringUtils.isEmpty(mapForm.get("process_type"))) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }

                List<Integer> validProcessTypes = List.of(0, 1, 2);
                List<Integer> processTypes = Arrays.stream(mapForm.get("process_type").split(",")).map(String::strip).map(Integer::parseInt).toList();

                // 0 is allowed only alone: "0" passes, "0,1" is rejected before the membership
                // check runs.
                if(processTypes.contains(0) && processTypes.size() > 1) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }

                for(int processType :processTypes) {
                    if(!validProcessTypes.contains(processType)) {
                        throw new BadRequestException(bundle.getString("Invalid_Request"));
                    }
                }

                // Stored as a mutable copy because the stream's toList result cannot be modified.
                request.setProcessType(new ArrayList<>(processTypes));

                // Job types are optional and are read only inside the job_date branch, so without
                // job dates they are ignored. When present, every value must be 1, 2 or 3.
                if(!StringUtils.isEmpty(mapForm.get("job_type"))) {
                    List<Integer> validJobTypes = List.of(1, 2, 3);
                    List<Integer> jobTypes = Arrays.stream(mapForm.get("job_type").split(",")).map(String::strip).map(Integer::parseInt).toList();

                    for(int jobType: jobTypes) {
                        if(!validJobTypes.contains(jobType)) {
                            throw new BadRequestException(bundle.getString("Invalid_Request"));
                        }
                    }

                    request.setJobType(new ArrayList<>(jobTypes));
                }
            }

            // Same JSON shape and empty-entry filtering as currentTariffValues, but without the
            // URL-decoding step, so the value must already be plain JSON.
            if(Objects.nonNull(mapForm.get("ordered_tariffs")) && org.springframework.util.StringUtils.hasLength(mapForm.get("ordered_tariffs"))){
                String orderedTariffsValuesString = mapForm.get("ordered_tariffs");
                JSONArray orderedTariffsValuesArray = new JSONArray(orderedTariffsValuesString);
                List<TariffeValue> orderedTariffsValuesList = new ArrayList<>();

                for (int i = 0; i < orderedTariffsValuesArray.length(); i++) {
                    JSONObject tariffValueObj = orderedTariffsValuesArray.getJSONObject(i);

                    List<Integer> includes = new ArrayList<>();
                    List<Integer> excludes = new ArrayList<>();

                    if (tariffValueObj.has("include")) {
                        JSONArray includeArray = tariffValueObj.getJSONArray("include");
                        for (int j = 0; j < includeArray.length(); j++) {
                            JSONObject includeObj = includeArray.getJSONObject(j);
                            if (includeObj.has("id")) {
                                includes.add(includeObj.getInt("id"));
                            }
                        }
                    }

                    if (tariffValueObj.has("exclude")) {
                        JSONArray excludeArray = tariffValueObj.getJSONArray("exclude");
                        for (int j = 0; j < excludeArray.length(); j++) {
                            JSONObject excludeObj = excludeArray.getJSONObject(j);
                            if (excludeObj.has("id")) {
                                excludes.add(excludeObj.getInt("id"));
                            }
                        }
                    }

                    if(!includes.isEmpty() || !excludes.isEmpty()) {
                        TariffeValue tariffValue = TariffeValue.builder()
                                .includes(includes)
                                .excludes(excludes)
                                .build();

                        orderedTariffsValuesList.add(tariffValue);
                    }
                }

                if(!orderedTariffsValuesList.isEmpty()) {
                    request.setOrderedTariffs(orderedTariffsValuesList);
                }
            }

            if(Objects.nonNull(mapForm.get("daysLeft")) && org.springframework.util.StringUtils.hasLength(mapForm.get("daysLeft"))) {
                request.setDaysLeft(mapForm.get("daysLeft").strip());

                // The whole stripped value must be "∑>" followed by x, "/" and n, with optional
                // spaces around the numbers. x may be 0 but has no leading zeros, and n must be
                // positive. Because of the ^ and $ anchors, find behaves as a full match.
                Pattern p = Pattern.compile("^∑>\\s*(?<x>0|[1-9]\\d*)\\s*/\\s*(?<n>[1-9]\\d*)$");
                Matcher m = p.matcher(request.getDaysLeft());

                if(m.find()) {
                    // "∑> 5 / 30" gives a minimum of 6 days (strictly more than 5), an unbounded
                    // maximum, and a coming window of 29; with n = 1 the window is 0.
                    request.setMinXDays(Integer.parseInt(m.group("x")) + 1);
                    request.setMaxXDays(Integer.MAX_VALUE);
                    request.setComingNDays(Integer.parseInt(m.group("n")) - 1);
                } else {
                    // Any other form is rejected; the bare exception is replaced in the catch by
                    // one carrying the localized Invalid_Request text.
                    throw new BadRequestException();
                }
            }

            // The favourite-report request attached during base mapping is merged with the freshly
            // parsed request by the inherited mergeRequests. A null result keeps the request as
            // parsed.
            OrganizationGsm overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
            if (Objects.nonNull(overriddenRequest)) {
                request = overriddenRequest;
            }

        } catch (Exception e) {
            // Every failure from the try block collapses into this single localized message, so
            // callers cannot tell which field was wrong.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }


        // The returned object is either the parsed request or the merged one when mergeRequests
        // produced a result.
        return request;
    }




}
