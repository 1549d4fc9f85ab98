/*
 * Builds a MobileStatusRequest from a multi-valued form. It reads the first value of each known
 * key, or every value for the "[]" list keys, and converts it to an int, string, boolean or list.
 * Scalar fields are parsed first. Then come the two period blocks t1 and t2: each takes its date
 * type and, when the request holds no start or end date yet, asks ReportHelper to turn the type,
 * deltas, units and the shared alignStart and excludeLastPeriod values into a DateRange. Explicit
 * "[]" date range lists are parsed last. Some parse failures are rethrown with a message from the
 * "messages" bundle in the current user's locale; others surface as the raw runtime exception.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring component; the class has no fields, so its single instance keeps no state
 * between calls, and per-call data lives only in the context user and local variables.
 */
@Component
public class MobileStatusRequestMapper implements Mapper<MobileStatusRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public MobileStatusRequest map(MultiValueMap<String, String> mapForm) throws Exception {
        // Requires a user in the current ContextManager context; that user's locale string picks
        // the bundle for every error message below, so the lookup happens before any field is
        // parsed.
        User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MobileStatusRequest request = new MobileStatusRequest();

        try {
            // This pattern repeats throughout: a key counts as present only if it maps to a list
            // whose first element is non-empty; a missing key or an empty first value takes the
            // default branch or is skipped.
            if (Objects.nonNull(mapForm.get("ring_min")) && StringUtils.hasLength(mapForm.get("ring_min").get(0))) {
                request.setRingMin(Integer.parseInt(mapForm.get("ring_min").get(0)));
            } else {
                request.setRingMin(0);
            }
        } catch (Exception e) {
            // Any failure in the block, for example a non-integer such as "5a", becomes a plain
            // Exception carrying the localized text for this key; the parse exception itself is
            // not attached as the cause.
            throw new Exception(bundle.getString("settings_users_mobile_ringmin_error"));
        }

        try {
            if (Objects.nonNull(mapForm.get("ring_max")) && StringUtils.hasLength(mapForm.get("ring_max").get(0))) {
                request.setRingMax(Integer.parseInt(mapForm.get("ring_max").get(0)));
            } else {
                // With neither ring key sent, the request holds ringMin 0 and ringMax 100.
                request.setRingMax(100);
            }
        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_ringmax_error"));
        }

        // background and cdr have no default: when absent the setter is never called and the field
        // keeps whatever a new MobileStatusRequest starts with.
        try {
            if (Objects.nonNull(mapForm.get("background")) && StringUtils.hasLength(mapForm.get("background").get(0))) {
                request.setBackground(Integer.parseInt(mapForm.get("background").get(0)));
            }
        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_background_error"));
        }

        try {
            if (Objects.nonNull(mapForm.get("cdr")) && StringUtils.hasLength(mapForm.get("cdr").get(0))) {
                request.setCdr(Integer.parseInt(mapForm.get("cdr").get(0)));
            }

        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_cdr_error"));
        }

        try {
            if (Objects.nonNull(mapForm.get("version")) && StringUtils.hasLength(mapForm.get("version").get(0))) {
                request.setVersion(mapForm.get("version").get(0));
            }
        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_version_error"));
        }
        // Paging values are parsed outside any try, so "abc" here propagates as
        // NumberFormatException with no localized message; absent values default to start 0 and
        // length 20.
        if (Objects.nonNull(mapForm.get("start")) && StringUtils.hasLength(mapForm.get("start").get(0))) {
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        } else {
            request.setStart(0);
        }
        if (Objects.nonNull(mapForm.get("length")) && StringUtils.hasLength(mapForm.get("length").get(0))) {
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        } else {
            request.setLength(20);
        }

        // Only the first value is checked for emptiness; later values are taken as they are.
        try {
            if (Objects.nonNull(mapForm.get("gsm_no[]")) && StringUtils.hasLength(mapForm.get("gsm_no[]").get(0))) {
                List<String> gsmNoList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("gsm_no[]").size(); i++) {
                    // replace removes every occurrence of the literal "+90" anywhere in the value,
                    // not only a leading one, so "+90123" becomes "123".
                    gsmNoList.add(mapForm.get("gsm_no[]").get(i).replace("+90", ""));
                }
                request.setGsmNo(gsmNoList);
            }
        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_gsm_no_error"));
        }

        // The company, site, department and user id lists share one shape. A list is skipped
        // entirely when its first value is empty; otherwise every value is parsed, so an empty or
        // non-numeric later value throws NumberFormatException and aborts the whole mapping.
        if (Objects.nonNull(mapForm.get("company[]")) && StringUtils.hasLength(mapForm.get("company[]").get(0))) {
            List<Integer> companyIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("company[]").size(); i++) {
                companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
            }
            request.setCompanies(companyIdList);
        }
        if (Objects.nonNull(mapForm.get("site[]")) && StringUtils.hasLength(mapForm.get("site[]").get(0))) {
            List<Integer> siteIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("site[]").size(); i++) {
                siteIdList.add(Integer.parseInt(mapForm.get("site[]").get(i)));
            }
            request.setSites(siteIdList);
        }
        if (Objects.nonNull(mapForm.get("department[]")) && StringUtils.hasLength(mapForm.get("department[]").get(0))) {
            List<Integer> departmentIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("department[]").size(); i++) {
                departmentIdList.add(Integer.parseInt(mapForm.get("department[]").get(i)));
            }
            request.setDepartments(departmentIdList);
        }



        if (Objects.nonNull(mapForm.get("user[]")) && StringUtils.hasLength(mapForm.get("user[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user[]").get(i)));
            }
            request.setUsers(userIdList);
        }


        // Only the first sort entry, index 0, is read; the column is an int index and the
        // direction is kept as the raw string.
        if (Objects.nonNull(mapForm.get("order[0][column]")) && StringUtils.hasLength(mapForm.get("order[0][column]").get(0))) {
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));
        }
        if (Objects.nonNull(mapForm.get("order[0][dir]")) && StringUtils.hasLength(mapForm.get("order[0][dir]").get(0))) {
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));
        }

        // Battery bounds have no defaults, unlike the ring bounds, and each failure gets its own
        // localized message.
        try {
            if (Objects.nonNull(mapForm.get("battery_min")) && StringUtils.hasLength(mapForm.get("battery_min").get(0))) {
                request.setBatteryMin(Integer.parseInt(mapForm.get("battery_min").get(0)));
            }
        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_batterymin_error"));
        }
        try {
            if (Objects.nonNull(mapForm.get("battery_max")) && StringUtils.hasLength(mapForm.get("battery_max").get(0))) {
                request.setBatteryMax(Integer.parseInt(mapForm.get("battery_max").get(0)));
            }
        } catch (Exception e) {
            throw new Exception(bundle.getString("settings_users_mobile_batterymax_error"));
        }

        // subscribers and all t1/t2 numeric parameters are parsed without a try, so bad input
        // surfaces as NumberFormatException.
        if (Objects.nonNull(mapForm.get("subscribers")) && StringUtils.hasLength(mapForm.get("subscribers").get(0))) {
            request.setSubscribers(Integer.parseInt(mapForm.get("subscribers").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && StringUtils.hasLength(mapForm.get("t1_delta_parameter").get(0))) {
            request.setT1Delta(Integer.parseInt(mapForm.get("t1_delta_parameter").get(0)));
        }
        if(Objects.nonNull(mapForm.get("t1_time_unit")) && StringUtils.hasLength(mapForm.get("t1_time_unit").get(0))){
            request.setT1TimeUnit(Integer.parseInt(mapForm.get("t1_time_unit").get(0)));
        }


        if (Objects.nonNull(mapForm.get("t1_start_type")) && StringUtils.hasLength(mapForm.get("t1_start_type").get(0))) {
            request.setT1StartType(Integer.parseInt(mapForm.get("t1_start_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_end_type")) && StringUtils.hasLength(mapForm.get("t1_end_type").get(0))) {
            request.setT1EndType(Integer.parseInt(mapForm.get("t1_end_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_start_delta")) && StringUtils.hasLength(mapForm.get("t1_start_delta").get(0))) {
            request.setT1StartDelta(Integer.parseInt(mapForm.get("t1_start_delta").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_end_delta")) && StringUtils.hasLength(mapForm.get("t1_end_delta").get(0))) {
            request.setT1EndDelta(Integer.parseInt(mapForm.get("t1_end_delta").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_start_unit")) && StringUtils.hasLength(mapForm.get("t1_start_unit").get(0))) {
            request.setT1StartUnit(Integer.parseInt(mapForm.get("t1_start_unit").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_end_unit")) && StringUtils.hasLength(mapForm.get("t1_end_unit").get(0))) {
            request.setT1EndUnit(Integer.parseInt(mapForm.get("t1_end_unit").get(0)));
        }
        // These two values must be parsed before the t1 and t2 blocks, because both date
        // computations read getAlignStart and getExcludeLastPeriod from the request. For a String,
        // !isEmpty accepts the same values as hasLength elsewhere.
        if(Objects.nonNull(mapForm.get("align_start")) && !StringUtils.isEmpty(mapForm.get("align_start").get(0))){
            request.setAlignStart(Integer.parseInt(mapForm.get("align_start").get(0)));
        }
        if(Objects.nonNull(mapForm.get("exclude_last_period")) && !StringUtils.isEmpty((mapForm.get("exclude_last_period").get(0)))){
            request.setExcludeLastPeriod(Integer.parseInt(mapForm.get("exclude_last_period").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_date_type")) && StringUtils.hasLength(mapForm.get("t1_date_type").get(0))) {
            request.setT1DateType(Integer.parseInt(mapForm.get("t1_date_type").get(0)));

            // Dates are computed only when neither bound is already set on the request; if either
            // one is set, both are left as they are.
            if (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                DateRange dates;

                // Three cases decide which optional inputs reach DateRangeParams. Delta and time
                // unit both present pass both; delta alone passes a null unit; otherwise both are
                // null, even if a time unit was sent. For example, t1_delta_parameter 3 with no
                // t1_time_unit takes the second case.
                if (Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1Delta())) {
                    final DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1Delta(),
                            request.getT1TimeUnit(), request.getT1StartType(), request.getT1EndType(),
                            request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);


                } else if (Objects.nonNull(request.getT1Delta())) {
                    final DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1Delta(),
                            null, request.getT1StartType(), request.getT1EndType(),
                            request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);


                } else {
                    // All three calls pass null for the two parameters after the date type and
                    // false for the last two.
                    final DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, null,
                            null, request.getT1StartType(), request.getT1EndType(),
                            request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                // Start and end come from the same DateRange, so the pair is set together.
                request.setT1DateStart(dates.getStartDate());
                request.setT1DateEnd(dates.getEndDate());
            }
        } else {
            // Without t1_date_type the type falls back to the THIS_MONTH value and no dates are
            // computed in this method.
            request.setT1DateType(DateTypeEnums.THIS_MONTH.getValue());
        }


        // The t2 block mirrors t1 field for field. It reuses the alignStart and excludeLastPeriod
        // values read earlier, since no t2-specific keys for them are read.
        if (Objects.nonNull(mapForm.get("t2_delta_parameter")) && StringUtils.hasLength(mapForm.get("t2_delta_parameter").get(0))) {
            request.setT2Delta(Integer.parseInt(mapForm.get("t2_delta_parameter").get(0)));
        }
        if(Objects.nonNull(mapForm.get("t2_time_unit")) && StringUtils.hasLength(mapForm.get("t2_time_unit").get(0))){
            request.setT2TimeUnit(Integer.parseInt(mapForm.get("t2_time_unit").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_time_unit")) && StringUtils.hasLength(mapForm.get("t2_time_unit").get(0))) {
            request.setT2TimeUnit(Integer.parseInt(mapForm.get("t2_time_unit").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_start_type")) && StringUtils.hasLength(mapForm.get("t2_start_type").get(0))) {
            request.setT2StartType(Integer.parseInt(mapForm.get("t2_start_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_end_type")) && StringUtils.hasLength(mapForm.get("t2_end_type").get(0))) {
            request.setT2EndType(Integer.parseInt(mapForm.get("t2_end_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_start_delta")) && StringUtils.hasLength(mapForm.get("t2_start_delta").get(0))) {
            request.setT2StartDelta(Integer.parseInt(mapForm.get("t2_start_delta").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_end_delta")) && StringUtils.hasLength(mapForm.get("t2_end_delta").get(0))) {
            request.setT2EndDelta(Integer.parseInt(mapForm.get("t2_end_delta").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_start_unit")) && StringUtils.hasLength(mapForm.get("t2_start_unit").get(0))) {
            request.setT2StartUnit(Integer.parseInt(mapForm.get("t2_start_unit").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_end_unit")) && StringUtils.hasLength(mapForm.get("t2_end_unit").get(0))) {
            request.setT2EndUnit(Integer.parseInt(mapForm.get("t2_end_unit").get(0)));
        }
        // Same three-case computation as for t1, fed with the t2 getters; the branch choice
        // depends only on the t2 delta and time unit.
        if (Objects.nonNull(mapForm.get("t2_date_type")) && StringUtils.hasLength(mapForm.get("t2_date_type").get(0))) {
            request.setT2DateType(Integer.parseInt(mapForm.get("t2_date_type").get(0)));

            if (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                DateRange dates;

                if (Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2Delta())) {
                    final DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2Delta(),
                            request.getT2TimeUnit(), request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);


                } else if (Objects.nonNull(request.getT2Delta())) {
                    final DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2Delta(),
                            null, request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);


                } else {
                    final DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, null,
                            null, request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                request.setT2DateStart(dates.getStartDate());
                request.setT2DateEnd(dates.getEndDate());
            }
        } else {
            request.setT2DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // Each entry is split on "/": the left part becomes the start and the right part the end,
        // each trimmed and given a day-bound time, so "A / B" becomes start "A 00:00:00" and end
        // "B 23:59:59". An entry without "/" throws ArrayIndexOutOfBoundsException, uncaught here;
        // text after a second "/" is ignored.
        if (Objects.nonNull(mapForm.get("t1_date_ranges[]")) && StringUtils.hasLength(mapForm.get("t1_date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("t1_date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("t1_date_ranges[]").get(i).split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("t1_date_ranges[]").get(i).split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT1DateRanges(dateRangeList);
        }

        // Parsed the same way as the t1 list; these explicit ranges are stored independently of
        // the t1/t2 dates computed above.
        if (Objects.nonNull(mapForm.get("t2_date_ranges[]")) && StringUtils.hasLength(mapForm.get("t2_date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("t2_date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("t2_date_ranges[]").get(i).split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("t2_date_ranges[]").get(i).split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT2DateRanges(dateRangeList);
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other non-empty
        // value, such as "1" or "yes", sets false.
        if (Objects.nonNull(mapForm.get("wakeup")) && StringUtils.hasLength(mapForm.get("wakeup").get(0))) {
            request.setSendWakeUp(Boolean.parseBoolean(mapForm.get("wakeup").get(0)));
        }

        // A new request object is built and returned on each call.
        return request;
    }


}
