/*
 * Builds a JobOrderReportRequest from a flat map of string form values. The inherited base mapping
 * runs first, and this mapper then overlays the job-order keys onto the same object: comma lists,
 * integer codes, two date windows T1 and T2, JSON tariff arrays and a channel. Fields whose key is
 * absent or empty keep whatever the base mapping left, except the T1/T2 explicit dates, which are
 * reset to null, and the date types, which fall back to 8. Most failures inside the parsing,
 * including the mapper's own rejections, come out as a BadRequestException with the localized
 * Invalid_Request text. The result of mergeRequests replaces the request when it is non-null.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring component, so the three services reach the constructor by injection.
 */
@Component
public class JobOrderReportRequestMapper extends BaseReportRequestMapper<JobOrderReportRequest, Map<String, String>> {

    /**
     * Passes the permission, misc and favourite-report services straight to the base mapper, which
     * uses them in its own mapping and merge steps; this class keeps no fields of its own.
     */
    public JobOrderReportRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    /**
     * Parses each key independently, in source order, on top of the base result. The order matters
     * in places: the T1/T2 start/end type, delta, unit, delta parameter and time unit keys must be
     * parsed before the matching date_type block, because that block reads them back from the
     * request to compute dates.
     */
    @Override
    public JobOrderReportRequest map(Map<String, String> mapForm) throws BadRequestException {
        // Used only to localize the Invalid_Request text of the BadRequestException thrown by this
        // method.
        ResourceBundle bundle;

        // When a request context with a user exists, the messages bundle follows that user's
        // locale; otherwise English is used.
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        // Runs the base mapping outside the try block, so an exception thrown there is not
        // rewrapped by the catch below.
        var request = super.map(mapForm);

        // Everything from here to the return sits in one try, so NumberFormatException, JSON
        // errors, missing array parts and the BadRequestExceptions thrown below all become the
        // same localized Invalid_Request error.
        try {

            // Turns a comma list of numbers into SQL LIKE patterns: after escaping, '*' becomes
            // '%' and '?' becomes '_', so "0532*,05?1" yields the patterns "0532%" and "05_1" if
            // escaping leaves those characters unchanged. Escaping runs first, so the inserted %
            // and _ are never passed through escapeString. Entries are not stripped here.
            if (Objects.nonNull(mapForm.get("gsm_no")) && StringUtils.hasLength(mapForm.get("gsm_no"))) {
                var splitGsmNo = mapForm.get("gsm_no").split(",");
                List<String> lineGsmNo = new ArrayList<>();

                for(var gsmNo: splitGsmNo){
                    gsmNo = ReportUtility.escapeString(gsmNo);
                    gsmNo = gsmNo.replace("*", "%").replace("?", "_");

                    lineGsmNo.add(gsmNo);
                }

                request.setGsmNo(lineGsmNo);
            }
            // A single value, stripped before escaping and stored as one string.
            if (Objects.nonNull(mapForm.get("data_unit")) && StringUtils.hasLength(mapForm.get("data_unit"))) {
                request.setDataUnit(ReportUtility.escapeString(mapForm.get("data_unit").strip()));
            }

            // Each comma entry is stripped, escaped, then parsed, so " 1, 2" yields [1, 2]. Any
            // non-numeric entry aborts the whole mapping through the catch. The copy into an
            // ArrayList gives a mutable list, since Stream.toList returns an unmodifiable one.
            if (Objects.nonNull(mapForm.get("line_type")) && StringUtils.hasLength(mapForm.get("line_type"))) {
                request.setLineType(new ArrayList<>(Arrays.stream(mapForm.get("line_type").split(","))
                        .map(String::strip)
                        .map(ReportUtility::escapeString)
                        .map(Integer::parseInt)
                        .toList()));
            }

            // The twelve T1/T2 start/end type, delta and unit keys below all follow one rule: a
            // present, non-empty value must parse as an int or the request is rejected, and an
            // absent value leaves the base mapping's field unchanged.
            if (Objects.nonNull(mapForm.get("t1_start_type")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_type")))) {
                request.setT1StartType(Integer.parseInt(String.valueOf(mapForm.get("t1_start_type"))));
            }

            if (Objects.nonNull(mapForm.get("t1_end_type")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_end_type")))) {
                request.setT1EndType(Integer.parseInt(String.valueOf(mapForm.get("t1_end_type"))));
            }

            if (Objects.nonNull(mapForm.get("t1_start_delta")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_delta")))) {
                request.setT1StartDelta(Integer.parseInt(String.valueOf(mapForm.get("t1_start_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t1_end_delta")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_end_delta")))) {
                request.setT1EndDelta(Integer.parseInt(String.valueOf(mapForm.get("t1_end_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t1_start_unit")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_unit")))) {
                request.setT1StartUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_start_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t1_end_unit")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(String.valueOf(mapForm.get("t1_end_unit"))))) {
                request.setT1EndUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_end_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t2_start_type")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_type")))) {
                request.setT2StartType(Integer.parseInt(String.valueOf(mapForm.get("t2_start_type"))));
            }

            if (Objects.nonNull(mapForm.get("t2_end_type")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_type")))) {
                request.setT2EndType(Integer.parseInt(String.valueOf(mapForm.get("t2_end_type"))));
            }

            if (Objects.nonNull(mapForm.get("t2_start_delta")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_delta")))) {
                request.setT2StartDelta(Integer.parseInt(String.valueOf(mapForm.get("t2_start_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t2_end_delta")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_delta")))) {
                request.setT2EndDelta(Integer.parseInt(String.valueOf(mapForm.get("t2_end_delta"))));
            }

            if (Objects.nonNull(mapForm.get("t2_start_unit")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_unit")))) {
                request.setT2StartUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_start_unit"))));
            }

            if (Objects.nonNull(mapForm.get("t2_end_unit")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_unit")))) {
                request.setT2EndUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_end_unit"))));
            }

            // Explicit T1 dates apply only when both ends are given; a lone start or end is
            // ignored. Day D becomes "D 00:00:00" to "D 23:59:59", covering both days in full.
            if (Objects.nonNull(mapForm.get("t1_date_start")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_start")))
                    && Objects.nonNull(mapForm.get("t1_date_end")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_end")))) {
                request.setT1DateStart(String.valueOf(mapForm.get("t1_date_start")).concat(" 00:00:00"));
                request.setT1DateEnd(String.valueOf(mapForm.get("t1_date_end")).concat(" 23:59:59"));
            } else {
                // Clearing both ends here lets the date_type block below tell that no explicit T1
                // range was supplied, and overrides any dates set by the base mapping.
                request.setT1DateStart(null);
                request.setT1DateEnd(null);
            }

            // Read before t1_date_type because the relative date computation below takes these
            // values from the request.
            if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_delta_parameter")))) {
                request.setT1DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t1_delta_parameter"))));
            }

            if (Objects.nonNull(mapForm.get("t1_time_unit")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_time_unit")))) {
                request.setT1TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_time_unit"))));
            }
            // A T1 date type computes dates only when no explicit T1 range was set above, so
            // explicit dates always win. Without the key, the type is set to 8 and no dates are
            // computed.
            if (Objects.nonNull(mapForm.get("t1_date_type")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_type")))) {
                request.setT1DateType(Integer.parseInt(String.valueOf(mapForm.get("t1_date_type"))));

                if (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                    DateRange dates;
                    // The delta parameter and time unit are passed to ReportHelper only as a pair;
                    // if either is missing, both go in as null. The start/end type, delta and unit
                    // values parsed earlier, plus alignStart and excludeLastPeriod as they stand
                    // on the request after the base mapping, are passed in both cases.
                    if (Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())) {
                        DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1DeltaParameter(), request.getT1TimeUnit(), request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    } else {
                        DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, null, null, request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    }

                    // The computed range is stored in the same fields that explicit dates would
                    // fill.
                    request.setT1DateStart(dates.getStartDate());
                    request.setT1DateEnd(dates.getEndDate());
                }
            } else {
                request.setT1DateType(8);
            }

            // Parses "A/B,C/D" into two DateRange entries, A–B and C–D, each trimmed and widened
            // to whole days with the same time suffixes as the explicit range. An entry without
            // "/" has no second part and fails the request; parts after a second "/" are ignored.
            if (Objects.nonNull(mapForm.get("t1_date_ranges")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_ranges")))) {
                List<DateRange> dateRangeList = new ArrayList<>();
                String[] dateRanges = String.valueOf(mapForm.get("t1_date_ranges")).split(",");
                for (int i = 0; i < dateRanges.length; i++) {
                    DateRange dateRange = new DateRange();
                    dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                    dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                    dateRangeList.add(dateRange);
                }
                request.setT1DateRanges(dateRangeList);
            }

            // T2
            if (Objects.nonNull(mapForm.get("t2_date_start")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_start")))
                    && Objects.nonNull(mapForm.get("t2_date_end")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_end")))) {
                // Same rule as T1: both ends are needed, and each becomes a full-day boundary.
                request.setT2DateStart(String.valueOf(mapForm.get("t2_date_start")).concat(" 00:00:00"));
                request.setT2DateEnd(String.valueOf(mapForm.get("t2_date_end")).concat(" 23:59:59"));
            } else {
                // Cleared for the same reason as T1, so the T2 date_type block knows whether to
                // compute dates.
                request.setT2DateStart(null);
                request.setT2DateEnd(null);
            }

            // Parsed before t2_date_type because the T2 date computation reads it from the
            // request.
            if (Objects.nonNull(mapForm.get("t2_delta_parameter")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_delta_parameter")))) {
                request.setT2DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t2_delta_parameter"))));
            }

            if (Objects.nonNull(mapForm.get("t2_time_unit")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_time_unit")))) {
                request.setT2TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_time_unit"))));
            }

            // Mirrors the T1 logic. Explicit T2 dates win; otherwise ReportHelper computes them
            // from the T2 parameters. Without the key, the T2 type becomes 8.
            if (Objects.nonNull(mapForm.get("t2_date_type")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_type")))) {

                request.setT2DateType(Integer.parseInt(String.valueOf(mapForm.get("t2_date_type"))));

                if (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                    DateRange dates;
                    // As for T1, the delta parameter and time unit are used only when both are
                    // present.
                    if (Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())) {
                        DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2DeltaParameter(), request.getT2TimeUnit(), request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    } else {
                        DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, null, null, request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);

                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    }

                    request.setT2DateStart(dates.getStartDate());
                    request.setT2DateEnd(dates.getEndDate());
                }

            } else {
                request.setT2DateType(8);
            }

            // Same "start/end" comma format and full-day widening as t1_date_ranges.
            if (Objects.nonNull(mapForm.get("t2_date_ranges")) && !org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_ranges")))) {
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

            // Only 1, 2 or 3 are accepted; 0 or 4 throws, and so does a non-numeric value through
            // parseInt. Both cases end in the same Invalid_Request error from the catch.
            if (Objects.nonNull(mapForm.get("t2_type")) && StringUtils.hasLength(mapForm.get("t2_type"))) {
                int t2Type = Integer.parseInt(mapForm.get("t2_type"));
                if (t2Type < 1 || t2Type > 3) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }
                request.setT2Type(t2Type);
            }

            // hasLength already treats null as empty, so this block needs no separate null check.
            // Entries are stripped and escaped before they are stored and compared.
            if (StringUtils.hasLength(mapForm.get("operationCode"))) {
                request.setOperationCode(new ArrayList<>(Arrays.stream(mapForm.get("operationCode").split(","))
                        .map(String::strip)
                        .map(ReportUtility::escapeString)
                        .toList()));

                // The request is rejected only when no entry matches these six codes.
                // "activate,foo" passes and stores both entries, because the filtered list is used
                // only for the check. Its own message is replaced by the localized one in the
                // catch.
                List<String> validOperationCodes = Arrays.asList("setOnline", "setOffline", "cancelOnline", "cancelOffline", "activate", "deactivate");

                List<String> filteredCodes = request.getOperationCode().stream()
                        .filter(validOperationCodes::contains)
                        .toList();

                if (filteredCodes.isEmpty())
                    throw new BadRequestException("Invalid operation code value in the list");
            }

            // Expects a JSON array of objects, each with optional "include" and "exclude" arrays
            // of objects carrying an optional integer "id". For example,
            // [{"include":[{"id":3}]},{}] yields one TariffeValue with includes [3] and empty
            // excludes; the empty object is dropped. Malformed JSON or a non-integer id fails the
            // whole request.
            if (Objects.nonNull(mapForm.get("permanentTariffValues")) && StringUtils.hasLength(mapForm.get("permanentTariffValues"))) {
                String permanentTariffValuesString = mapForm.get("permanentTariffValues");

                JSONArray permanentTariffValuesArray = new JSONArray(permanentTariffValuesString);

                List<TariffeValue> permanentTariffValuesList = new ArrayList<>();

                for (int i = 0; i < permanentTariffValuesArray.length(); i++) {
                    JSONObject tariffValueObj = permanentTariffValuesArray.getJSONObject(i);

                    List<Integer> includes = new ArrayList<>();
                    List<Integer> excludes = new ArrayList<>();

                    if (tariffValueObj.has("include")) {
                        JSONArray includeArray = tariffValueObj.getJSONArray("include");
                        for (int j = 0; j < includeArray.length(); j++) {
                            JSONObject includeObj = includeArray.getJSONObject(j);
                            // Objects without an id are skipped instead of rejected.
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

                    // An entry with no ids on either side produces no TariffeValue.
                    if (!includes.isEmpty() || !excludes.isEmpty()) {
                        TariffeValue tariffValue = TariffeValue.builder()
                                .includes(includes)
                                .excludes(excludes)
                                .build();

                        permanentTariffValuesList.add(tariffValue);
                    }
                }

                // If every entry was empty, the field keeps the value from the base mapping
                // instead of being set to an empty list.
                if (!permanentTariffValuesList.isEmpty()) request.setPermanentTariffValues(permanentTariffValuesList);
            }

            // Parsed exactly like permanentTariffValues: the same include/exclude id shape, the
            // same dropping of empty entries, and the same rule that only a non-empty list is
            // stored.
            if (Objects.nonNull(mapForm.get("ordered_tariffs")) && StringUtils.hasLength(mapForm.get("ordered_tariffs"))) {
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

                    if (!includes.isEmpty() || !excludes.isEmpty()) {
                        TariffeValue tariffValue = TariffeValue.builder()
                                .includes(includes)
                                .excludes(excludes)
                                .build();

                        orderedTariffsValuesList.add(tariffValue);
                    }
                }

                if (!orderedTariffsValuesList.isEmpty())
                    request.setOrderedTariffs(orderedTariffsValuesList);
            }

            // Parsed as an int; any other text fails the request.
            if (Objects.nonNull(mapForm.get("createOrder")) && StringUtils.hasLength(mapForm.get("createOrder")))
                request.setCreateOrder(Integer.parseInt(mapForm.get("createOrder")));

            // Comma list of job ids handled like line_type: each entry is stripped, escaped and
            // parsed, and stored in a mutable list.
            if ( Objects.nonNull(mapForm.get("job_list")) && StringUtils.hasLength(mapForm.get("job_list")))
                request.setJobList(new ArrayList<>(Arrays.stream(mapForm.get("job_list").split(","))
                        .map(String::strip).map(ReportUtility::escapeString)
                        .map(Integer::parseInt)
                        .toList()));

            // This and the two note fields are copied as given, with no escaping or trimming.
            if ( Objects.nonNull(mapForm.get("sendNow")) && StringUtils.hasLength(mapForm.get("sendNow")))
                request.setSendNow(mapForm.get("sendNow"));

            if ( Objects.nonNull(mapForm.get("note")) && StringUtils.hasLength(mapForm.get("note")))
                request.setNote(mapForm.get("note"));

            if ( Objects.nonNull(mapForm.get("addNote")) && StringUtils.hasLength(mapForm.get("addNote")))
                request.setAddNote(mapForm.get("addNote"));

            // The form key completed_in_days fills the completedDays field.
            if ( Objects.nonNull(mapForm.get("completed_in_days")) && StringUtils.hasLength(mapForm.get("completed_in_days")))
                request.setCompletedDays(Integer.parseInt(mapForm.get("completed_in_days")));

            // Both hour counts must be ints when present; no range is checked, so negative values
            // pass.
            if ( Objects.nonNull(mapForm.get("confirmed_in_hours")) && StringUtils.hasLength(mapForm.get("confirmed_in_hours")) )
                request.setConfirmedInHours(Integer.parseInt(mapForm.get("confirmed_in_hours")));

            if ( Objects.nonNull(mapForm.get("status_reported_in_hours")) && StringUtils.hasLength(mapForm.get("status_reported_in_hours")) )
                request.setStatusReportedInHours(Integer.parseInt(mapForm.get("status_reported_in_hours")));

            // Stored as a raw int; any integer is accepted, not only 0 or 1.
            if ( Objects.nonNull(mapForm.get("permanent")) && StringUtils.hasLength(mapForm.get("permanent")) ){
                int permanent = Integer.parseInt(mapForm.get("permanent"));
                request.setPermanent(permanent);
            }

            if ( Objects.nonNull(mapForm.get("exclude_permanent")) && StringUtils.hasLength(mapForm.get("exclude_permanent")) ){
                int excludePermanent = Integer.parseInt(mapForm.get("exclude_permanent"));
                request.setExcludePermanent(excludePermanent);
            }

        // Copied as given, like note and addNote.
        if ( Objects.nonNull(mapForm.get("job_notes")) && StringUtils.hasLength(mapForm.get("job_notes")) ){
            request.setJobNotes(mapForm.get("job_notes"));
        }

            // Matching ignores case, and the value is stored lower-cased, so "AGENT" becomes
            // "agent". Any other value throws, which the catch turns into the localized error.
            if ( Objects.nonNull(mapForm.get("channel")) && StringUtils.hasLength(mapForm.get("channel")) ) {
                String channel = mapForm.get("channel").toLowerCase();
                if (channel.equals("oss") || channel.equals("agent"))
                    request.setChannel(channel);
                else throw new BadRequestException();
            }

            // Run last so it sees every field set above. A non-null result replaces the mapped
            // request; a null result keeps it.
            JobOrderReportRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());

            if (Objects.nonNull(overriddenRequest)) {
                request = overriddenRequest;
            }

            return request;
        } catch (Exception e) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
    }
}
