/*
 * Turns the flat parameter map of a report form, where each key holds one or more strings, into a
 * single CallListReportRequest that the report code works from. The one public method reads the
 * keys in a fixed order, and later steps rely on fields set by earlier ones. The date window needs
 * the start/end and delta settings, the time start needs the parsed time type and date type, the
 * hour flag needs the display type, and the final min/max swap needs both unit limits. It also
 * reads the per-thread ContextManager context for the user's locale, login type and user id. It
 * reads the current servlet request to get a page id, which goes to the permissions service
 * together with the user id. Bad ranges, phone numbers, cause-code values and some integer lists
 * raise BadRequestException with a localized message, while most other non-numeric values escape
 * as NumberFormatException.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.CauseCode;
import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring component that maps one form submission to one report request; it keeps no per-call state
 * in fields, so the two injected services are the only shared members.
 */
@Component
public class CallListReportRequestMapper implements Mapper<CallListReportRequest, MultiValueMap<String, String>>, LoggerSupport {

    /**
     * Used only at the end of map, to work out the company-name trimming setting for the current
     * user and page.
     */
    private IPermissionsService permissionsService;

    /**
     * Supplies the page id of the current servlet request, and a separate export page id when the
     * request URI contains "export".
     */
    private MiscService miscService;

    /**
     * Builds a fresh request on each call. Each key is read only when the map holds it and its
     * first value is non-empty; later values in a list are not checked for emptiness. Keys that
     * are missing leave the field at whatever CallListReportRequest starts with, unless an else
     * branch below sets an explicit default. Integer fields use Integer.parseInt, so a non-numeric
     * value throws NumberFormatException out of this method unless a surrounding try turns it into
     * BadRequestException.
     */
    @Override
    public CallListReportRequest map(final MultiValueMap<String, String> mapForm) throws BadRequestException {
        // The bundle is only used for BadRequestException messages; with no context bound to the
        // thread, English messages are used instead of the user's locale.
        ResourceBundle bundle = null;
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        CallListReportRequest request = new CallListReportRequest();
        // Fetched at the start but used only near the end, for the page-id lookups that decide
        // company-name trimming.
        HttpServletRequest page = getHttpRequestObject();

        // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as "1"
        // or "yes" sets the flag to false.
        if (Objects.nonNull(mapForm.get("hide_deleted")) && !StringUtils.isEmpty(mapForm.get("hide_deleted").get(0))) {
            request.setHideSelected(Boolean.parseBoolean(mapForm.get("hide_deleted").get(0)));
        }

        // Filters
        if (Objects.nonNull(mapForm.get("full_name[]")) && !StringUtils.isEmpty(mapForm.get("full_name[]").get(0))) {
            // Copied into a new list so the request does not hold the map's own list; every
            // submitted value is kept as given, without splitting.
            request.setFullNames(new ArrayList<>(mapForm.get("full_name[]")));
        }

        // Each submitted value may pack several names separated by commas or semicolons.
        // Semicolons become commas, the whole value is trimmed, and the value is split on commas.
        // Only the whole value is trimmed, so "a; b" gives "a" and " b" with its leading space
        // kept. distinct removes repeats only within one value, so the same name sent in two
        // values appears twice.
        if (Objects.nonNull(mapForm.get("user_name[]")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("user_name[]").get(0))) {
            List<String> username = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user_name[]").size(); i++) {
                String s = mapForm.get("user_name[]").get(i).replaceAll(";", ",").trim();
                String[] splitted = s.split(",");
                // A value made only of separators, such as ";;", turns into ",," and splits into
                // an empty array; in that case the trimmed text itself is added.
                if (splitted.length != 0) {
                    username.addAll(Arrays.stream(splitted)
                        .distinct()
                        .collect(Collectors.toList()));
                } else {
                    username.add(s);
                }
            }
            request.setUserNames(username);
        }

        // Record numbers follow the same rules as user names: semicolons are treated as commas,
        // repeats are removed only within one value, and a separator-only value is added as it
        // stands.
        if (Objects.nonNull(mapForm.get("record_number[]")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("record_number[]").get(0))) {
            List<String> nums = new ArrayList<>();
            for (int i = 0; i < mapForm.get("record_number[]").size(); i++) {
                String s = mapForm.get("record_number[]").get(i).replaceAll(";", ",").trim();
                String[] splitted = s.split(",");
                if (splitted.length != 0) {
                    nums.addAll(Arrays.stream(splitted)
                        .distinct()
                        .collect(Collectors.toList()));
                } else {
                    nums.add(s);
                }
            }
            request.setRecordNumbers(nums);
        }

        // Titles are split the same way as user names and record numbers, with the same treatment
        // of separator-only values.
        if (Objects.nonNull(mapForm.get("title[]")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("title[]").get(0))) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < mapForm.get("title[]").size(); i++) {
                String s = mapForm.get("title[]").get(i).replaceAll(";", ",").trim();
                String[] splitted = s.split(",");
                if (splitted.length != 0) {
                    titles.addAll(Arrays.stream(splitted)
                        .distinct()
                        .collect(Collectors.toList()));
                } else {
                    titles.add(s);
                }
            }
            request.setTitles(titles);
        }

        // Every value must be a plain integer; a non-numeric entry ends the whole mapping with
        // NumberFormatException.
        if (Objects.nonNull(mapForm.get("user_type[]")) && !StringUtils.isEmpty(mapForm.get("user_type[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user_type[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user_type[]").get(i)));
            }
            request.setUserType(userIdList);
        }

        if (Objects.nonNull(mapForm.get("email[]")) && !StringUtils.isEmpty(mapForm.get("email[]").get(0))) {
            request.setEmails(new ArrayList<>(mapForm.get("email[]")));
        }

        // Extensions are split on any run of whitespace, commas or semicolons, so "101, 102;;103"
        // gives "101", "102" and "103"; repeats are removed within each value only.
        if (Objects.nonNull(mapForm.get("extension[]")) && !StringUtils.isEmpty(mapForm.get("extension[]").get(0))) {
            List<String> extensions = new ArrayList<>();
            for (String extension : mapForm.get("extension[]")) {
                // Collapses runs of spaces and trims the ends, so that leading spaces do not
                // produce an empty first piece when the value is split.
                extension = extension.replaceAll("( +)", " ").trim();
                String[] ex = extension.split("[\\s,;]+");
                if (ex.length != 0) {
                    extensions.addAll(Arrays.stream(ex)
                        .distinct()
                        .collect(Collectors.toList()));
                } else {
                    extensions.add(extension);
                }
            }
            request.setExtensions(extensions);
        }

        if (Objects.nonNull(mapForm.get("full_number[]")) && !StringUtils.isEmpty(mapForm.get("full_number[]").get(0))) {
            request.setFullNumbers(new ArrayList<>(mapForm.get("full_number[]")));
        }

        // Profile ids, and the day, call-status and exclusion lists below, are each parsed value
        // by value into integer lists in the order they were submitted.
        if (Objects.nonNull(mapForm.get("profile_id[]")) && !StringUtils.isEmpty(mapForm.get("profile_id[]").get(0))) {
            List<Integer> profileList = new ArrayList<>();
            mapForm.get("profile_id[]").forEach(profile -> profileList.add(Integer.parseInt(profile)));
            request.setProfiles(profileList);
        }

        // top is read before start and length because the length default below depends on it.
        if (Objects.nonNull(mapForm.get("top")) && !StringUtils.isEmpty(mapForm.get("top").get(0))) {
            request.setTop(Integer.parseInt(mapForm.get("top").get(0)));
        }

        // With no start, paging begins at offset 0.
        if (Objects.nonNull(mapForm.get("start")) && !StringUtils.isEmpty(mapForm.get("start").get(0))) {
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        } else {
            request.setStart(0);
        }

        if (Objects.nonNull(mapForm.get("length")) && !StringUtils.isEmpty(mapForm.get("length").get(0))) {
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        } else {
            // With no explicit length, the page size falls back to top; when top is also absent it
            // becomes Integer.MAX_VALUE, which in effect means no limit.
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        if (Objects.nonNull(mapForm.get("direction")) && !StringUtils.isEmpty(mapForm.get("direction").get(0))) {
            request.setDirection(Integer.parseInt(mapForm.get("direction").get(0)));
        }

        if (Objects.nonNull(mapForm.get("days[]")) && !StringUtils.isEmpty(mapForm.get("days[]").get(0))) {
            List<Integer> dayList = new ArrayList<>();
            mapForm.get("days[]").forEach(days -> dayList.add(Integer.parseInt(days)));
            request.setDays(dayList);
        }

        if (Objects.nonNull(mapForm.get("call_status[]")) && !StringUtils.isEmpty(mapForm.get("call_status[]").get(0))) {
            List<Integer> callStatusList = new ArrayList<>();
            mapForm.get("call_status[]").forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
            request.setCallStatus(callStatusList);
        }

        // The exclusion lists for companies, sites, departments and users are parsed the same way,
        // each into its own request field.
        if (Objects.nonNull(mapForm.get("exclude_company[]")) && !StringUtils.isEmpty(mapForm.get("exclude_company[]").get(0))) {
            List<Integer> callStatusList = new ArrayList<>();
            mapForm.get("exclude_company[]").forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
            request.setExcludeCompaniesId(callStatusList);
        }

        if (Objects.nonNull(mapForm.get("exclude_site[]")) && !StringUtils.isEmpty(mapForm.get("exclude_site[]").get(0))) {
            List<Integer> callStatusList = new ArrayList<>();
            mapForm.get("exclude_site[]").forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
            request.setExcludeSitesId(callStatusList);
        }

        if (Objects.nonNull(mapForm.get("exclude_department[]")) && !StringUtils.isEmpty(mapForm.get("exclude_department[]").get(0))) {
            List<Integer> callStatusList = new ArrayList<>();
            mapForm.get("exclude_department[]").forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
            request.setExcludeDepartmentsId(callStatusList);
        }

        if (Objects.nonNull(mapForm.get("exclude_user[]")) && !StringUtils.isEmpty(mapForm.get("exclude_user[]").get(0))) {
            List<Integer> callStatusList = new ArrayList<>();
            mapForm.get("exclude_user[]").forEach(callStatus -> callStatusList.add(Integer.parseInt(callStatus)));
            request.setExcludeUsersId(callStatusList);
        }

        // The value is trimmed before the comparison, and only a number above zero switches
        // internal calls on and stores that number; "0" or a negative number leaves both fields
        // untouched.
        if (Objects.nonNull(mapForm.get("show_internal_calls")) && !StringUtils.isEmpty(mapForm.get("show_internal_calls").get(0)) && Integer.valueOf(mapForm.get("show_internal_calls").get(0).trim()) > 0) {
            request.setShowInternalCalls(Boolean.TRUE);
            request.setInternalCallValue(Integer.valueOf(mapForm.get("show_internal_calls").get(0)));
        }

        // For a "vcr" login, internal calls are shown with value 1 whenever the form leaves
        // show_internal_calls out or empty. A submitted "0" is not empty, so it skips both this
        // step and the one above.
        if (ContextManager.get() != null && !StringUtils.isEmpty(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("vcr") && (Objects.isNull(mapForm.get("show_internal_calls")) || StringUtils.isEmpty(mapForm.get("show_internal_calls").get(0)))) {
            request.setShowInternalCalls(Boolean.TRUE);
            request.setInternalCallValue(1);
        }

        // same_site is stored as an integer without a range check.
        if (Objects.nonNull(mapForm.get("same_site")) && !StringUtils.isEmpty(mapForm.get("same_site").get(0))) {
            request.setSameSite(Integer.parseInt(mapForm.get("same_site").get(0)));
        }

        // Only the trimmed value "1" turns group calls on; any other value leaves the field as it
        // was.
        if (Objects.nonNull(mapForm.get("include_group_calls")) && !StringUtils.isEmpty(mapForm.get("include_group_calls").get(0)) && mapForm.get("include_group_calls").get(0).trim().equals("1")) {
            request.setIncludeGroupCalls(Boolean.TRUE);
        }

        // The start/end type, delta and unit values are parsed here because the date_type step
        // below passes them on when it computes a relative date window.
        if (Objects.nonNull(mapForm.get("start_type")) && !StringUtils.isEmpty(mapForm.get("start_type").get(0))) {
            request.setStartType(Integer.parseInt(mapForm.get("start_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("end_type")) && !StringUtils.isEmpty(mapForm.get("end_type").get(0))) {
            request.setEndType(Integer.parseInt(mapForm.get("end_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("start_delta")) && !StringUtils.isEmpty(mapForm.get("start_delta").get(0))) {
            request.setStartDelta(Integer.parseInt(mapForm.get("start_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("end_delta")) && !StringUtils.isEmpty(mapForm.get("end_delta").get(0))) {
            request.setEndDelta(Integer.parseInt(mapForm.get("end_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("start_unit")) && !StringUtils.isEmpty(mapForm.get("start_unit").get(0))) {
            request.setStartUnit(Integer.parseInt(mapForm.get("start_unit").get(0)));
        }

        if (Objects.nonNull(mapForm.get("end_unit")) && !StringUtils.isEmpty(mapForm.get("end_unit").get(0))) {
            request.setEndUnit(Integer.parseInt(mapForm.get("end_unit").get(0)));
        }

        // Explicit dates are used only when both date_start and date_end are given; if either is
        // missing, both are cleared so that the date_type step can compute them. The raw time_type
        // string decides how times are attached here, before time_type itself is parsed further
        // down.
        if (Objects.nonNull(mapForm.get("date_start")) && !StringUtils.isEmpty(mapForm.get("date_start").get(0))
                && Objects.nonNull(mapForm.get("date_end")) && !StringUtils.isEmpty(mapForm.get("date_end").get(0))) {
            request.setDateStart(mapForm.get("date_start").get(0));
            request.setDateEnd(mapForm.get("date_end").get(0));
            if (Objects.nonNull(mapForm.get("time_type")) && !StringUtils.isEmpty(mapForm.get("time_type").get(0))) {
                // Time type "0" appends time_start and time_end to the dates, so it expects both
                // keys to be present. For example, a start date with time_start "08:30:00" becomes
                // the date followed by " 08:30:00".
                if (mapForm.get("time_type").get(0).equals("0")) {
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat(mapForm.get("time_start").get(0)));
                    request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat(mapForm.get("time_end").get(0)));
                } else if (mapForm.get("time_type").get(0).equals("-2")) {
                    // Time type "-2" gives the end date 23:59:59 only when it has no
                    // space-separated time part yet, and always appends time_start to the start
                    // date.
                    if (request.getDateEnd().split(" ").length < 2) {
                        request.setDateEnd(mapForm.get("date_end").get(0).concat(" ")
                            .concat("23:59:59"));
                    }
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat(mapForm.get("time_start").get(0)));
                } else {
                    // Any other time type fills in a missing time part, using midnight for the
                    // start and the last second of the day for the end, so a date-only value
                    // covers whole days. A value that already contains a space is left as it is.
                    if (request.getDateStart().split(" ").length < 2) {
                        request.setDateStart(mapForm.get("date_start").get(0).concat(" ")
                            .concat("00:00:00"));
                    }
                    if (request.getDateEnd().split(" ").length < 2) {
                        request.setDateEnd(mapForm.get("date_end").get(0).concat(" ")
                            .concat("23:59:59"));
                    }
                }
            } else {
                // With no time_type, the same whole-day defaults apply as for the other time
                // types.
                if (request.getDateStart().split(" ").length < 2) {
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ")
                        .concat("00:00:00"));
                }
                if (request.getDateEnd().split(" ").length < 2) {
                    request.setDateEnd(mapForm.get("date_end").get(0).concat(" ")
                        .concat("23:59:59"));
                }
            }

        } else {
            // Both dates are nulled together; the date_type step checks for both being null before
            // computing a window.
            request.setDateStart(null);
            request.setDateEnd(null);
        }

        // delta_parameter and time_unit decide which of the three window calculations below is
        // used.
        if (Objects.nonNull(mapForm.get("delta_parameter")) && !StringUtils.isEmpty(mapForm.get("delta_parameter").get(0))) {
            request.setDeltaParameter(Integer.parseInt(mapForm.get("delta_parameter").get(0)));
        }

        if (Objects.nonNull(mapForm.get("time_unit")) && !StringUtils.isEmpty(mapForm.get("time_unit").get(0))) {
            request.setTimeUnit(Integer.parseInt(mapForm.get("time_unit").get(0)));
        }

        if (Objects.nonNull(mapForm.get("align_start")) && !StringUtils.isEmpty(mapForm.get("align_start").get(0))) {
            request.setAlignStart(Integer.parseInt(mapForm.get("align_start").get(0)));
        }

        if (Objects.nonNull(mapForm.get("exclude_last_period")) && !StringUtils.isEmpty(mapForm.get("exclude_last_period").get(0))) {
            request.setExcludeLastPeriod(Integer.parseInt(mapForm.get("exclude_last_period").get(0)));
        }

        // The numeric date type is stored first, and a window is computed only when the
        // explicit-date step above left both dates null.
        if (Objects.nonNull(mapForm.get("date_type")) && !StringUtils.isEmpty(mapForm.get("date_type").get(0))) {
            request.setDateType(Integer.parseInt(mapForm.get("date_type").get(0)));
            if (Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd())) {
                DateRange dates;
                // The three branches differ only in whether time_unit and delta_parameter are
                // passed or replaced by null. Both go in when both are set, only the delta when
                // time_unit is missing, and neither otherwise. The start/end types, deltas, units,
                // align and exclude-last-period values are always passed as parsed.
                if (Objects.nonNull(request.getTimeUnit()) && Objects.nonNull(request.getDeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getDateType(),
                            null, null, request.getDeltaParameter(), request.getTimeUnit(), request.getStartType(),
                            request.getEndType(), request.getStartDelta(), request.getEndDelta(),
                            request.getStartUnit(), request.getEndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getDeltaParameter())) {
                    DateRangeParams params =
                            new DateRangeParams(request.getDateType(), null, null, request.getDeltaParameter(),
                                    null, request.getStartType(), request.getEndType(), request.getStartDelta(),
                                    request.getEndDelta(), request.getStartUnit(), request.getEndUnit(),
                                    request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params =
                            new DateRangeParams(request.getDateType(),
                                    null, null, null, null, request.getStartType(), request.getEndType(), request.getStartDelta(),
                                    request.getEndDelta(), request.getStartUnit(), request.getEndUnit(),
                                    request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                // The computed window replaces the null dates, so later steps such as the
                // time_start handling can read a start date.
                request.setDateStart(dates.getStartDate());
                request.setDateEnd(dates.getEndDate());
            }
        } else {
            // With no date_type, the type falls back to THIS_MONTH's value, but no window is
            // computed here, so any dates cleared above stay null.
            request.setDateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // Each entry must hold a start and an end separated by "/". The part before the slash gets
        // " 00:00:00" and the part after gets " 23:59:59", so each range covers whole days.
        if (Objects.nonNull(mapForm.get("date_ranges[]")) && !StringUtils.isEmpty(mapForm.get("date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("date_ranges[]").get(i).split("/")[0].trim()
                        .concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("date_ranges[]").get(i).split("/")[1].trim()
                        .concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setDateRanges(dateRangeList);
        }

        // Any time type other than 0 resets the start and end time parts to the request's
        // defaults; type 0 keeps them blank so that time_start and time_end can fill them.
        if (Objects.nonNull(mapForm.get("time_type")) && !StringUtils.isEmpty(mapForm.get("time_type").get(0))) {
            request.setTimeType(Integer.parseInt(mapForm.get("time_type").get(0)));
            if (request.getTimeType() != 0) {
                request.setTimeStartDefaultValues();
                request.setTimeEndDefaultValues();
            }
        } else {
            // -1 marks a request that sent no time type.
            request.setTimeType(-1);
            request.setTimeStartDefaultValues();
            request.setTimeEndDefaultValues();
        }

        // The time string is split on ":" and needs hour, minute and second parts. It is applied
        // only for time types 0 and -2; for other types the raw string is stored but its parts are
        // not parsed.
        if (Objects.nonNull(mapForm.get("time_start")) && !StringUtils.isEmpty(mapForm.get("time_start").get(0))) {
            request.setTimeStart(mapForm.get("time_start").get(0));
            String[] arrayTimeStart = request.getTimeStart().split(":");
            if (request.getTimeType() == 0 || request.getTimeType() == -2) {
                // For time type -2 with any date type other than 13, the time part of the start
                // date is replaced. For example, a start date ending in " 00:00:00" with
                // time_start "09:15:00" ends in " 09:15:00" afterwards.
                if (request.getTimeType() == -2 && request.getDateType() != 13) {
                    String date = request.getDateStart();
                    String[] time = date.split(" ");
                    date = time[0] + " " + request.getTimeStart();
                    request.setDateStart(date);
                }
                request.setTimeStartHour(Integer.parseInt(arrayTimeStart[0]));
                // Each part is checked on its own, and a value out of range falls back to zero;
                // "25:10:70" gives hour 0, minute 10, second 0.
                if ((request.getTimeStartHour() < 0) || (request.getTimeStartHour() > 23)) {
                    request.setTimeStartHour(0);
                }
                request.setTimeStartMinute(Integer.parseInt(arrayTimeStart[1]));
                if ((request.getTimeStartMinute() < 0) || (request.getTimeStartMinute() > 59)) {
                    request.setTimeStartMinute(0);
                }
                request.setTimeStartSecond(Integer.parseInt(arrayTimeStart[2]));
                if ((request.getTimeStartSecond() < 0) || (request.getTimeStartSecond() > 59)) {
                    request.setTimeStartSecond(0);
                }
            }
        }

        // Unlike the start time, the end time is parsed for every time type. Values out of range
        // fall back to the end of the day, so "24:61:30" gives 23:59:30.
        if (Objects.nonNull(mapForm.get("time_end")) && !StringUtils.isEmpty(mapForm.get("time_end").get(0))) {
            request.setTimeEnd(mapForm.get("time_end").get(0));
            String[] arrayTimeEnd = request.getTimeEnd().split(":");
            request.setTimeEndHour(Integer.parseInt(arrayTimeEnd[0]));
            if ((request.getTimeEndHour() < 0) || (request.getTimeEndHour() > 23)) {
                request.setTimeEndHour(23);
            }
            request.setTimeEndMinute(Integer.parseInt(arrayTimeEnd[1]));
            if ((request.getTimeEndMinute() < 0) || (request.getTimeEndMinute() > 59)) {
                request.setTimeEndMinute(59);
            }
            request.setTimeEndSecond(Integer.parseInt(arrayTimeEnd[2]));
            if ((request.getTimeEndSecond() < 0) || (request.getTimeEndSecond() > 59)) {
                request.setTimeEndSecond(59);
            }
        }

        // The separate min and max values for duration, response time and use duration are stored
        // as raw strings; a combined range key further down overrides them.
        if (Objects.nonNull(mapForm.get("call_duration_min")) && !StringUtils.isEmpty(mapForm.get("call_duration_min").get(0))) {
            request.setCallDurationMin(mapForm.get("call_duration_min").get(0));
        }

        if (Objects.nonNull(mapForm.get("call_duration_max")) && !StringUtils.isEmpty(mapForm.get("call_duration_max").get(0))) {
            request.setCallDurationMax(mapForm.get("call_duration_max").get(0));
        }

        if (Objects.nonNull(mapForm.get("response_time_min")) && !StringUtils.isEmpty(mapForm.get("response_time_min").get(0))) {
            request.setResponseTimeMin(mapForm.get("response_time_min").get(0));
        }

        if (Objects.nonNull(mapForm.get("response_time_max")) && !StringUtils.isEmpty(mapForm.get("response_time_max").get(0))) {
            request.setResponseTimeMax(mapForm.get("response_time_max").get(0));
        }

        if (Objects.nonNull(mapForm.get("duration_use_min")) && !StringUtils.isEmpty(mapForm.get("duration_use_min").get(0))) {
            request.setDurationUseMin(mapForm.get("duration_use_min").get(0));
        }

        if (Objects.nonNull(mapForm.get("duration_use_max")) && !StringUtils.isEmpty(mapForm.get("duration_use_max").get(0))) {
            request.setDurationUseMax(mapForm.get("duration_use_max").get(0));
        }

        // ReportHelper.rangeParser turns the combined text into a list whose first two entries
        // become min and max. Because this runs after the separate min/max keys, the combined
        // value wins when both are sent.
        if (Objects.nonNull(mapForm.get("call_duration")) && !StringUtils.isEmpty(mapForm.get("call_duration").get(0))) {
            request.setCallDuration(mapForm.get("call_duration").get(0));
            List<String> data = ReportHelper.rangeParser(request.getCallDuration());
            // An empty result from the parser means the text could not be read as a range, and the
            // whole request is rejected with a localized message.
            if (data.size() == 0) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setCallDurationMin(data.get(0));
            request.setCallDurationMax(data.get(1));
        }

        // The response-time range follows the same rules as call duration, and replaces any
        // separate min and max sent for it.
        if (Objects.nonNull(mapForm.get("response_time")) && !StringUtils.isEmpty(mapForm.get("response_time").get(0))) {
            request.setResponseTime(mapForm.get("response_time").get(0));
            List<String> data = ReportHelper.rangeParser(request.getResponseTime());
            if (data.size() == 0) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setResponseTimeMin(data.get(0));
            request.setResponseTimeMax(data.get(1));
        }

        // The use-duration range follows the same rules, and replaces any separate min and max
        // sent for it.
        if (Objects.nonNull(mapForm.get("duration_use")) && !StringUtils.isEmpty(mapForm.get("duration_use").get(0))) {
            request.setDurationUse(mapForm.get("duration_use").get(0));
            List<String> data = ReportHelper.rangeParser(request.getDurationUse());
            if (data.size() == 0) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setDurationUseMin(data.get(0));
            request.setDurationUseMax(data.get(1));
        }

        if (Objects.nonNull(mapForm.get("page_type")) && !StringUtils.isEmpty(mapForm.get("page_type").get(0))) {
            request.setPageType(mapForm.get("page_type").get(0));
        }

        if (Objects.nonNull(mapForm.get("page_id")) && !StringUtils.isEmpty(mapForm.get("page_id").get(0))) {
            request.setPageId(mapForm.get("page_id").get(0));
        }

        // A report type outside 1 to 3 is forced to 3, so 0 or 7 both end up as 3.
        if (Objects.nonNull(mapForm.get("report_type")) && !StringUtils.isEmpty(mapForm.get("report_type").get(0))) {
            int reportType = Integer.parseInt(mapForm.get("report_type").get(0));
            if (reportType < 1 || reportType > 3) {
                reportType = 3;
            }
            request.setReportType(reportType);
        }

        if (Objects.nonNull(mapForm.get("sort_col")) && !StringUtils.isEmpty(mapForm.get("sort_col").get(0))) {
            request.setSortCol(mapForm.get("sort_col").get(0));
        }

        // unitType keeps the raw text so that the switch below can match it by name when it is not
        // a number.
        String unitType = "";
        if (Objects.nonNull(mapForm.get("unit_type")) && !StringUtils.isEmpty(mapForm.get("unit_type").get(0))) {
            unitType = mapForm.get("unit_type").get(0);
            try {
                Integer unit = Integer.parseInt(mapForm.get("unit_type").get(0));
                request.setUnitType(unit);
            } catch (NumberFormatException e) {
                // Named unit types map to fixed codes: company 4, site 3, department 2, person 1;
                // any other text gives 0. A numeric value such as "1" is stored directly instead.
                switch (unitType) {
                    case "company":
                        request.setUnitType(4);
                        break;
                    case "site":
                        request.setUnitType(3);
                        break;
                    case "department":
                        request.setUnitType(2);
                        break;
                    case "person":
                        request.setUnitType(1);
                        // Only the named "person" form renames the sort column "callcount" to
                        // "callleg". It reads the sort column parsed above, so that step must stay
                        // before this one.
                        if (Objects.nonNull(mapForm.get("sort_col")) && !StringUtils.isEmpty(mapForm.get("sort_col").get(0))) {
                            if (request.getSortCol().equals("callcount")) {
                                request.setSortCol("callleg");
                            }
                        }
                        break;
                    default:
                        request.setUnitType(0);
                        break;
                }
            }
        }

        // subscribers is read before the filter blocks because a value of 2 makes both the
        // organization block and the caller/callee block below skip all their keys.
        if (Objects.nonNull(mapForm.get("subscribers")) && !StringUtils.isEmpty(mapForm.get("subscribers").get(0))) {
            request.setSubscribers(Integer.parseInt(mapForm.get("subscribers").get(0)));
        }

        // True when subscribers is absent or has any value other than 2.
        if (!Objects.nonNull(request.getSubscribers()) || !(request.getSubscribers() == 2)) {
            // The company, site, department and user id lists are parsed as plain integers;
            // NumberFormatException is not wrapped here.
            if (Objects.nonNull(mapForm.get("company[]")) && !StringUtils.isEmpty(mapForm.get("company[]").get(0))) {
                List<Integer> companyIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
                }
                request.setCompanies(companyIdList);
            }

            // Wildcards "*" and "?" become SQL LIKE patterns
            if (Objects.nonNull(mapForm.get("company_src[]")) && !StringUtils.isEmpty(mapForm.get("company_src[]").get(0))) {
                List<String> companySrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company_src[]").size(); i++) {
                    companySrc.add(mapForm.get("company_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setCompanySrc(companySrc);
            }

            if (Objects.nonNull(mapForm.get("site[]")) && !StringUtils.isEmpty(mapForm.get("site[]").get(0))) {
                List<Integer> siteIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("site[]").size(); i++) {
                    siteIdList.add(Integer.parseInt(mapForm.get("site[]").get(i)));
                }
                request.setSites(siteIdList);
            }

            if (Objects.nonNull(mapForm.get("site_src[]")) && !StringUtils.isEmpty(mapForm.get("site_src[]").get(0))) {
                List<String> siteSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("site_src[]").size(); i++) {
                    siteSrc.add(mapForm.get("site_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setSiteSrc(siteSrc);
            }

            if (Objects.nonNull(mapForm.get("department[]")) && !StringUtils.isEmpty(mapForm.get("department[]").get(0))) {
                List<Integer> departmentIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("department[]").size(); i++) {
                    departmentIdList.add(Integer.parseInt(mapForm.get("department[]").get(i)));
                }
                request.setDepartments(departmentIdList);
            }

            if (Objects.nonNull(mapForm.get("department_src[]")) && !StringUtils.isEmpty(mapForm.get("department_src[]").get(0))) {
                List<String> departmentSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("department_src[]").size(); i++) {
                    departmentSrc.add(mapForm.get("department_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setDepartmentSrc(departmentSrc);
            }

            if (Objects.nonNull(mapForm.get("user[]")) && !StringUtils.isEmpty(mapForm.get("user[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("user[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("user[]").get(i)));
                }
                request.setUsers(userIdList);
            }

            if (Objects.nonNull(mapForm.get("user_src[]")) && !StringUtils.isEmpty(mapForm.get("user_src[]").get(0))) {
                List<String> userSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("user_src[]").size(); i++) {
                    userSrc.add(mapForm.get("user_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setUserSrc(userSrc);
            }
        }

        // Phone prefixes are stored exactly as submitted, with no splitting or checking.
        if (Objects.nonNull(mapForm.get("phone_prefix[]")) && !StringUtils.isEmpty(mapForm.get("phone_prefix[]").get(0))) {
            request.setPhonePrefixes(new ArrayList<>(mapForm.get("phone_prefix[]")));
        }

        // Splits "country (area) number" into its parts
        if (Objects.nonNull(mapForm.get("phone_number[]")) && !StringUtils.isEmpty(mapForm.get("phone_number[]").get(0)) && mapForm.get("phone_number[]").size() > 0) {
            List<PhoneNumber> phoneNumbers = new ArrayList<>();
            for (int i = 0; i < mapForm.get("phone_number[]").size(); i++) {
                PhoneNumber number = new PhoneNumber();
                number.setFullNumber(mapForm.get("phone_number[]").get(i));
                // The country code ends at the first "(", or at the first space when there is no
                // parenthesis; -1 means neither is present.
                int countryCodeLimit = mapForm.get("phone_number[]").get(i).indexOf("(");
                if (countryCodeLimit == -1)
                    countryCodeLimit = mapForm.get("phone_number[]").get(i).indexOf(" ");

                // When a "+" is present, the code starts at the last "+". For "+90 (212) 5551234"
                // the limit is 4, so the country code is "+90".
                if (countryCodeLimit > 0) {
                    if (mapForm.get("phone_number[]").get(i).contains("+")) {
                        number.setCountryCode(mapForm.get("phone_number[]").get(i).substring(mapForm.get("phone_number[]").get(i).lastIndexOf("+"), countryCodeLimit).trim());
                    } else {
                        number.setCountryCode(mapForm.get("phone_number[]").get(i).substring(0, countryCodeLimit).trim());
                    }
                }
                // With ")" present, the area code lies between the country limit and ")", and the
                // rest is the number: "+90 (212) 5551234" gives area "212" and number "5551234".
                // Without ")", for example "90 5551234", the area becomes "0" and the number is
                // "5551234".
                int areaCodeLimit = mapForm.get("phone_number[]").get(i).indexOf(")");
                if (areaCodeLimit == -1) {
                    number.setAreaCode("0");
                    number.setTelNo(mapForm.get("phone_number[]").get(i).substring(countryCodeLimit + 1).trim());
                } else {
                    number.setAreaCode(mapForm.get("phone_number[]").get(i).substring(countryCodeLimit + 1, areaCodeLimit).trim());
                    number.setTelNo(mapForm.get("phone_number[]").get(i).substring(areaCodeLimit + 1).trim());
                }

                // When neither "(" nor a space appears, the country code stays null, so the number
                // is neither checked nor added to the list.
                if (!Objects.isNull(number.getCountryCode()) && !Objects.isNull(number.getAreaCode()) && !Objects.isNull(number.getTelNo())) {
                    // The country and area codes must match the digit and wildcard pattern, which
                    // allows digits with optional leading or trailing "*", or runs of digits, "?"
                    // and "+". The number itself must not look like "-" followed by digits, and it
                    // must match the same pattern unless internal calls are shown. Any failure
                    // rejects the whole request and names phone_number[] in the message.
                    if (!(number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$") && number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??" +
                        "[\\d?+]?\\**$|^[0-9]*$") && !number.getTelNo().matches("-[0-9]+") && (number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$") || request.isShowInternalCalls()))) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set").concat(": phone_number[]"));
                    } else {
                        phoneNumbers.add(number);
                    }
                }
            }
            // Only numbers that passed the check are stored; the list can be empty if every entry
            // lacked a country code.
            request.setPhoneNumbers(phoneNumbers);
        }

        if (Objects.nonNull(mapForm.get("phone_description[]")) && !StringUtils.isEmpty(mapForm.get("phone_description[]").get(0))) {
            request.setPhoneDescriptions(new ArrayList<>(mapForm.get("phone_description[]")));
        }

        if (Objects.nonNull(mapForm.get("hunt[]")) && !StringUtils.isEmpty(mapForm.get("hunt[]").get(0))) {
            List<Integer> huntList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("hunt[]").size(); i++) {
                huntList.add(Integer.parseInt(mapForm.get("hunt[]").get(i)));
            }
            request.setHunts(huntList);
        }

        // -1 marks that no cause-code source was given.
        if (Objects.nonNull(mapForm.get("cause_code_source")) && !StringUtils.isEmpty(mapForm.get("cause_code_source").get(0))) {
            request.setCauseCodeSource(Integer.parseInt(mapForm.get("cause_code_source").get(0)));
        } else {
            request.setCauseCodeSource(-1);
        }

        if (Objects.nonNull(mapForm.get("communication_type[]")) && !StringUtils.isEmpty(mapForm.get("communication_type[]").get(0))) {
            List<String> communicationTypeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("communication_type[]").size(); i++) {
                communicationTypeList.add(mapForm.get("communication_type[]").get(i));
            }
            request.setCommunicationType(communicationTypeList);
        }

        if (Objects.nonNull(mapForm.get("transfer_status[]")) && !StringUtils.isEmpty(mapForm.get("transfer_status[]").get(0))) {
            List<Integer> transferStatusList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("transfer_status[]").size(); i++) {
                transferStatusList.add(Integer.parseInt(mapForm.get("transfer_status[]").get(i)));
            }
            request.setTransferStatus(transferStatusList);
        }

        if (Objects.nonNull(mapForm.get("country[]")) && !StringUtils.isEmpty(mapForm.get("country[]").get(0))) {
            request.setCountries(new ArrayList<>(mapForm.get("country[]")));
        }

        if (Objects.nonNull(mapForm.get("city[]")) && !StringUtils.isEmpty(mapForm.get("city[]").get(0))) {
            request.setCities(new ArrayList<>(mapForm.get("city[]")));
        }

        if (Objects.nonNull(mapForm.get("call_direction[]")) && !StringUtils.isEmpty(mapForm.get("call_direction[]").get(0))) {
            List<Integer> callDirectionList = new ArrayList<>();
            mapForm.get("call_direction[]").forEach(callDirection -> callDirectionList.add(Integer.parseInt(callDirection)));
            request.setCallDirections(callDirectionList);
        }

        if (Objects.nonNull(mapForm.get("directory[]")) && !StringUtils.isEmpty(mapForm.get("directory[]").get(0))) {
            List<Integer> directoryList = new ArrayList<>();
            mapForm.get("directory[]").forEach(directory -> directoryList.add(Integer.parseInt(directory)));
            request.setDirectories(directoryList);
        }

        // The value is JSON read with Jackson into a CauseCodeExpect.
        if (Objects.nonNull(mapForm.get("cause_code")) && !StringUtils.isEmpty(mapForm.get("cause_code").get(0))) {
            try {
                request.setCauseCode(new ObjectMapper().readValue(mapForm.get("cause_code").get(0), CauseCodeExpect.class));
                for (CauseCode causeCode : request.getCauseCode().getCauseCodes()) {
                    // Each cause-code value must be "*", "0", or a positive integer with an
                    // optional leading "+" and no leading zero, so "+17" passes and "012" fails. A
                    // failure throws BadRequestException, which is not a JsonProcessingException,
                    // so it leaves the method instead of being caught below.
                    if (!causeCode.getValue().matches("^(\\*|0|\\+?[1-9]\\d*)$"))
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set").concat(": cause_code"));
                }
            } catch (JsonProcessingException e) {
                // Malformed JSON is only logged at info level, and the cause-code filter is
                // cleared, so the request goes on without it.
                getLogger().info(String.format("JSON occurred while trying to parse %s to cause_code enum", mapForm.get("cause_code").get(0)));
                request.setCauseCode(null);
            }
        }

        if (Objects.nonNull(mapForm.get("call_source[]")) && !StringUtils.isEmpty(mapForm.get("call_source[]").get(0))) {
            List<Integer> callSourceList = new ArrayList<>();
            mapForm.get("call_source[]").forEach(callSource -> callSourceList.add(Integer.parseInt(callSource)));
            request.setCallSources(callSourceList);
        }

        if (Objects.nonNull(mapForm.get("pbx_call_id")) && !StringUtils.isEmpty(mapForm.get("pbx_call_id").get(0)) && !mapForm.get("pbx_call_id").get(0).equals("")) {
            request.setPbxCallId(mapForm.get("pbx_call_id").get(0));
        }

        if (Objects.nonNull(mapForm.get("port[]")) && !StringUtils.isEmpty(mapForm.get("port[]").get(0))) {
            List<Integer> portList = new ArrayList<>();
            mapForm.get("port[]").forEach(port -> portList.add(Integer.parseInt(port)));
            request.setPorts(portList);
        }

        if (Objects.nonNull(mapForm.get("port_group[]")) && !StringUtils.isEmpty(mapForm.get("port_group[]").get(0))) {
            List<Integer> portGroupList = new ArrayList<>();
            mapForm.get("port_group[]").forEach(portGroup -> portGroupList.add(Integer.parseInt(portGroup)));
            request.setPortGroups(portGroupList);
        }

        // The custom-fields text is converted as a whole by ReportHelper.
        if (Objects.nonNull(mapForm.get("custom_fields")) && !StringUtils.isEmpty(mapForm.get("custom_fields").get(0))) {
            request.setCustomFields(ReportHelper.convertRangeParserCustomNumberFields(mapForm.get("custom_fields").get(0)));
        }

        // Only the first ordering entry, index 0, is read; any further ordering entries are
        // ignored.
        if (Objects.nonNull(mapForm.get("order[0][column]")) && !StringUtils.isEmpty(mapForm.get("order[0][column]").get(0))) {
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));
        }

        if (Objects.nonNull(mapForm.get("order[0][dir]")) && !StringUtils.isEmpty(mapForm.get("order[0][dir]").get(0))) {
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));
        }

        // draw is parsed and stored as an integer; this method does nothing else with it.
        if (Objects.nonNull(mapForm.get("draw")) && !StringUtils.isEmpty(mapForm.get("draw").get(0))) {
            request.setDraw(Integer.parseInt(mapForm.get("draw").get(0)));
        }

        // Any non-empty value, even "0" or "false", turns the zero-calls-only flag on.
        if (Objects.nonNull(mapForm.get("show_zero_calls_only")) && !StringUtils.isEmpty(mapForm.get("show_zero_calls_only").get(0))) {
            request.setShowZerosOnly(true);
        } else {
            request.setShowZerosOnly(false);
        }

        if (Objects.nonNull(mapForm.get("encrypted_data")) && !StringUtils.isEmpty(mapForm.get("encrypted_data").get(0))) {
            request.setEncryptedData(mapForm.get("encrypted_data").get(0));
        }

        if (Objects.nonNull(mapForm.get("contact_status[]")) && !StringUtils.isEmpty(mapForm.get("contact_status[]").get(0))) {
            List<Integer> contactStatusList = new ArrayList<>();
            mapForm.get("contact_status[]").forEach(contactStatus -> contactStatusList.add(Integer.parseInt(contactStatus)));
            request.setContactStatus(contactStatusList);
        }

        if (Objects.nonNull(mapForm.get("unit_min")) && !StringUtils.isEmpty(mapForm.get("unit_min").get(0))) {
            // The lower unit limit is clamped to at least 0 and stored as the text of a double, so
            // "-3" becomes "0.0" and "5" becomes "5.0".
            request.setUnitMin(String.valueOf(Math.max(Double.parseDouble(mapForm.get("unit_min").get(0)), 0)));
        }

        if (Objects.nonNull(mapForm.get("unit_max")) && !StringUtils.isEmpty(mapForm.get("unit_max").get(0))) {
            // The upper unit limit is clamped to at least 1, so "0" becomes "1.0".
            request.setUnitMax(String.valueOf(Math.max(Double.parseDouble(mapForm.get("unit_max").get(0)), 1)));
        }

        // A combined unit-count range replaces both limits. Here the parts are parsed as integers
        // and stored without a decimal part, with the same lower bounds of 0 and 1.
        if (Objects.nonNull(mapForm.get("unit_count")) && !StringUtils.isEmpty(mapForm.get("unit_count").get(0))) {
            request.setUnitCount(mapForm.get("unit_count").get(0));
            List<String> data = ReportHelper.rangeParser(request.getUnitCount());
            if (CollectionUtils.isEmpty(data)) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setUnitMin(String.valueOf(Math.max(Integer.parseInt(data.get(0)), 0)));
            request.setUnitMax(String.valueOf(Math.max(Integer.parseInt(data.get(1)), 1)));
        }

        // With no row or row_count key, the defaults are 5 and 30.
        if (Objects.nonNull(mapForm.get("row")) && !StringUtils.isEmpty(mapForm.get("row").get(0))) {
            request.setRow(Integer.parseInt(mapForm.get("row").get(0)));
        } else {
            request.setRow(5);
        }

        if (Objects.nonNull(mapForm.get("row_count")) && !StringUtils.isEmpty(mapForm.get("row_count").get(0))) {
            request.setRowCount(Integer.parseInt(mapForm.get("row_count").get(0)));
        } else {
            request.setRowCount(30);
        }

        // When both limits are present and the minimum is larger, the two are swapped; for example
        // min "10.0" and max "4.0" become min "4.0" and max "10.0". This runs after both the
        // separate limits and the combined count are applied, so it covers either source.
        if (!(request.getUnitMax() == null) && !(request.getUnitMin() == null)) {
            if (Double.parseDouble(request.getUnitMin()) > Double.parseDouble(request.getUnitMax())) {
                String tmp = request.getUnitMin();
                request.setUnitMin(request.getUnitMax());
                request.setUnitMax(tmp);
            }
        }

        // The minimum outgoing, incoming and internal ids are each optional plain integers.
        if (Objects.nonNull(mapForm.get("min_outgoing_id")) && !StringUtils.isEmpty(mapForm.get("min_outgoing_id").get(0))) {
            request.setMinOutgoingId(Integer.parseInt(mapForm.get("min_outgoing_id").get(0)));
        }
        if (Objects.nonNull(mapForm.get("min_incoming_id")) && !StringUtils.isEmpty(mapForm.get("min_incoming_id").get(0))) {
            request.setMinIncomingId(Integer.parseInt(mapForm.get("min_incoming_id").get(0)));
        }
        if (Objects.nonNull(mapForm.get("min_internal_id")) && !StringUtils.isEmpty(mapForm.get("min_internal_id").get(0))) {
            request.setMinInternalId(Integer.parseInt(mapForm.get("min_internal_id").get(0)));
        }

        if (Objects.nonNull(mapForm.get("device_name[]")) && !StringUtils.isEmpty(mapForm.get("device_name[]").get(0))) {
            List<String> deviceNameList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("device_name[]").size(); i++) {
                deviceNameList.add(mapForm.get("device_name[]").get(i));
            }
            request.setDeviceNames(deviceNameList);
        }

        if (Objects.nonNull(mapForm.get("device_models[]")) && !StringUtils.isEmpty(mapForm.get("device_models[]").get(0))) {
            List<Integer> deviceModelList = new ArrayList<>();
            mapForm.get("device_models[]").forEach(deviceModel -> deviceModelList.add(Integer.parseInt(deviceModel)));
            request.setDeviceModels(deviceModelList);
        }

        if (Objects.nonNull(mapForm.get("device_condition")) && !StringUtils.isEmpty(mapForm.get("device_condition").get(0))) {
            // The device condition is parsed as a short, so values outside the short range throw
            // NumberFormatException.
            request.setDeviceCondition(Short.parseShort(mapForm.get("device_condition").get(0)));
        }

        // By default, values are shown with two digits after the decimal point.
        if (Objects.nonNull(mapForm.get("decimal")) && !StringUtils.isEmpty(mapForm.get("decimal").get(0))) {
            request.setDigitsAfterFloatPoint(Integer.parseInt(mapForm.get("decimal").get(0)));
        } else {
            request.setDigitsAfterFloatPoint(2);
        }

        if (Objects.nonNull(mapForm.get("hide_repeated_missed")) && !StringUtils.isEmpty(mapForm.get("hide_repeated_missed").get(0))) {
            // Only "1" sets the flag to true; any other non-empty value sets it to false.
            request.setIsOnlyUser1st(mapForm.get("hide_repeated_missed").get(0).equals("1") ? true : false);
        }

        if (Objects.nonNull(mapForm.get("duration_format")) && !StringUtils.isEmpty(mapForm.get("duration_format").get(0))) {
            request.setDurationType(Integer.parseInt(mapForm.get("duration_format").get(0)));
        }

        // The value filters are converted by ReportHelper from the first value only.
        if (Objects.nonNull(mapForm.get("value_filters")) && !StringUtils.isEmpty(mapForm.getFirst("value_filters"))) {
            request.setValueFilters(ReportHelper.convertValueFilters(mapForm.get("value_filters").get(0)));
        }

        if (Objects.nonNull(mapForm.get("site_id")) && !StringUtils.isEmpty(mapForm.get("site_id").get(0))) {
            request.setSiteOrganizationId(Integer.parseInt(mapForm.get("site_id").get(0)));
        }

        if (Objects.nonNull(mapForm.get("department_id")) && !StringUtils.isEmpty(mapForm.get("department_id").get(0))) {
            request.setDepartmentOrganizationId(Integer.parseInt(mapForm.get("department_id").get(0)));
        }

        if (Objects.nonNull(mapForm.get("favourite_report_id")) && !StringUtils.isEmpty(mapForm.get("favourite_report_id").get(0))) {
            request.setFavouriteReportId(Integer.parseInt(mapForm.get("favourite_report_id").get(0)));
        }

        // All header ids and all note values are copied in the order they were submitted.
        if (Objects.nonNull(mapForm.getFirst("header_id[]")) && !StringUtils.isEmpty(mapForm.getFirst("header_id[]"))) {
            List<String> headerList = new ArrayList<>();
            mapForm.get("header_id[]").forEach(header -> headerList.add(header));
            request.setNoteHeader(headerList);
        }

        if (Objects.nonNull(mapForm.getFirst("note")) && !StringUtils.isEmpty(mapForm.getFirst("note"))) {
            List<String> noteList = new ArrayList<>();
            mapForm.get("note").forEach(header -> noteList.add(header));
            request.setNoteBody(noteList);
        }

        if (Objects.nonNull(mapForm.get("subject")) && !StringUtils.isEmpty(mapForm.getFirst("subject"))) {
            request.setSubject(mapForm.getFirst("subject"));
        }

        if (Objects.nonNull(mapForm.get("message_body")) && !StringUtils.isEmpty(mapForm.getFirst("message_body"))) {
            request.setMessageBody(mapForm.getFirst("message_body"));
        }

        // The report-count range is parsed like the unit count: the minimum is clamped to at least
        // 0 and the maximum to at least 1, and both are stored as integer text.
        if (Objects.nonNull(mapForm.get("report_count")) && !StringUtils.isEmpty(mapForm.getFirst("report_count"))) {
            request.setFReportCount(mapForm.getFirst("report_count"));
            List<String> data = ReportHelper.rangeParser(request.getFReportCount());
            if (CollectionUtils.isEmpty(data)) {
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            request.setFMinReportCount(String.valueOf(Math.max(Integer.parseInt(data.get(0)), 0)));
            request.setFMaxReportCount(String.valueOf(Math.max(Integer.parseInt(data.get(1)), 1)));
        }

        // Here, unlike most integer fields, a non-numeric value becomes BadRequestException with
        // the generic invalid-parameter message.
        if (Objects.nonNull(mapForm.get("period_type")) && !StringUtils.isEmpty(mapForm.getFirst("period_type"))) {
            try {
                request.setScheduleType(Integer.parseInt(mapForm.getFirst("period_type")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        // A NumberFormatException thrown inside forEach leaves the loop at the bad entry and is
        // caught here, so the request is rejected with a BadRequestException.
        if (Objects.nonNull(mapForm.get("send_status[]")) && !StringUtils.isEmpty(mapForm.get("send_status[]").get(0))) {
            List<Integer> sendStatusList = new ArrayList<>();
            try {
                mapForm.get("send_status[]").forEach(sendStatus -> sendStatusList.add(Integer.parseInt(sendStatus)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            request.setSendStatus(sendStatusList);
        }

        if (Objects.nonNull(mapForm.get("scheduled_type[]")) && !StringUtils.isEmpty(mapForm.get("scheduled_type[]").get(0))) {
            List<Integer> emailTypeList = new ArrayList<>();
            try {
                mapForm.get("scheduled_type[]").forEach(emailType -> emailTypeList.add(Integer.parseInt(emailType)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            request.setEmailType(emailTypeList);
        }

        // The display type is read before the hours because the hour step below checks it; the
        // default is "count".
        if (Objects.nonNull(mapForm.get("display_type")) && !StringUtils.isEmpty(mapForm.getFirst("display_type"))) {
            request.setDisplayType(mapForm.getFirst("display_type"));
        } else {
            request.setDisplayType("count");
        }

        // Submitted hours are parsed, with a non-number rejecting the request, and then sorted
        // ascending.
        if (Objects.nonNull(mapForm.get("hours[]")) && !StringUtils.isEmpty(mapForm.get("hours[]").get(0))) {
            List<Integer> hourList = new ArrayList<>();
            try {
                mapForm.get("hours[]").forEach(hour -> hourList.add(Integer.parseInt(hour)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            Collections.sort(hourList);
            request.setHourList(hourList);
            // The special-hours flag is true only when the display type is "average_count" in any
            // letter case.
            request.setSpecialHours(request.getDisplayType().equalsIgnoreCase("average_count"));
        } else {
            // With no hours given, the list holds 1 through 23 and special hours are off.
            request.setHourList(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23));
            request.setSpecialHours(false);
        }
        // show_organization falls back to 0 when it is not sent.
        if (Objects.nonNull(mapForm.get("show_organization")) && !StringUtils.isEmpty(mapForm.get("show_organization").get(0))) {
            request.setShowOrganization(Integer.parseInt(mapForm.get("show_organization").get(0)));
        } else {
            request.setShowOrganization(0);
        }
        // Skipped when there is no user context, and for the personnel settings page. Export URIs
        // use the export page id; all other requests use the normal page id.
        if (ContextManager.get() != null && ContextManager.get().getUser() != null && !miscService.getPageId(page).equals("settings.organizations.personnel.get")) {
            request.setCompanyNameTrim(permissionsService.companyNameTrim(ContextManager.get().getUser().getUserId(),
            page.getRequestURI().contains("export") ? miscService.getPageIdForExports(page) : miscService.getPageId(page)));
        }
        // api is parsed as a short.
        if (Objects.nonNull(mapForm.get("api")) && !StringUtils.isEmpty(mapForm.get("api").get(0))) {
            request.setApi(Short.parseShort(mapForm.get("api").get(0)));
        }
        // The title, record-number and department-code flags use Boolean.parseBoolean, so only
        // "true" in any letter case turns them on.
        if (Objects.nonNull(mapForm.get("show_title")) && !StringUtils.isEmpty(mapForm.get("show_title").get(0))) {
            request.setShowTitle(Boolean.parseBoolean(mapForm.get("show_title").get(0)));
        }
        if (Objects.nonNull(mapForm.get("show_record_no")) && !StringUtils.isEmpty(mapForm.get("show_record_no").get(0))) {
            request.setShowRecordNo(Boolean.parseBoolean(mapForm.get("show_record_no").get(0)));
        }
        if (Objects.nonNull(mapForm.get("show_department_code")) && !StringUtils.isEmpty(mapForm.get("show_department_code").get(0))) {
            request.setShowDepartmentCode(Boolean.parseBoolean(mapForm.get("show_department_code").get(0)));
        }
        // Outgoing calls and non-hunt calls are included only for the exact value "1"; the value
        // is not trimmed here.
        if (Objects.nonNull(mapForm.get("include_outgoing")) && !StringUtils.isEmpty(mapForm.get("include_outgoing").get(0))) {
            request.setIncludeOutgoing(mapForm.get("include_outgoing").get(0).equals("1"));
        }
        if (Objects.nonNull(mapForm.get("include_non_hunt")) && !StringUtils.isEmpty(mapForm.get("include_non_hunt").get(0))) {
            request.setIncludeNonHunt(mapForm.get("include_non_hunt").get(0).equals("1"));
        }
        // coverage falls back to 99 when it is not sent.
        if (Objects.nonNull(mapForm.get("coverage")) && !StringUtils.isEmpty(mapForm.get("coverage").get(0))) {
            request.setCoverage(Float.parseFloat(mapForm.get("coverage").get(0)));
        } else {
            request.setCoverage((float) 99);
        }
        // show_details falls back to 0 when it is not sent.
        if (Objects.nonNull(mapForm.get("show_details")) && !StringUtils.isEmpty(mapForm.get("show_details").get(0))) {
            request.setShowDetails(Integer.parseInt(mapForm.get("show_details").get(0)));
        } else {
            request.setShowDetails(0);
        }

        // Unlike the neighbouring flags, show_percentages has no default here.
        if (Objects.nonNull(mapForm.get("show_percentages")) && !StringUtils.isEmpty(mapForm.get("show_percentages").get(0))) {
            request.setShowPercentages(Integer.parseInt(mapForm.get("show_percentages").get(0)));
        }

        // The ids of the users to send to are parsed as integers in the order they were submitted.
        if (Objects.nonNull(mapForm.get("user2send[]")) && !StringUtils.isEmpty(mapForm.get("user2send[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user2send[]").get(i)));
            }
            request.setSendUsers(userIdList);
        }

        // The caller and callee unit values are stored as raw text.
        if (Objects.nonNull(mapForm.get("caller_unit")) && !StringUtils.isEmpty(mapForm.get("caller_unit").get(0))) {
            request.setCallerUnit(mapForm.get("caller_unit").get(0));
        }

        if (Objects.nonNull(mapForm.get("callee_unit")) && !StringUtils.isEmpty(mapForm.get("callee_unit").get(0))) {
            request.setCalleeUnit(mapForm.get("callee_unit").get(0));
        }

        // The same subscribers check as above guards every caller-side and callee-side filter, and
        // the personnel flags at the end of this block.
        if (!Objects.nonNull(request.getSubscribers()) || !(request.getSubscribers() == 2)) {
            // Caller and callee company, site, department and user ids are parsed like the plain
            // organization filters, each into its own caller or callee field.
            if (Objects.nonNull(mapForm.get("caller_company[]")) && !StringUtils.isEmpty(mapForm.get("caller_company[]").get(0))) {
                List<Integer> companyIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(mapForm.get("caller_company[]").get(i)));
                }
                request.setCompaniesStarter(companyIdList);
            }

            if (Objects.nonNull(mapForm.get("caller_company_src[]")) && !StringUtils.isEmpty(mapForm.get("caller_company_src[]").get(0))) {
                List<String> companySrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_company_src[]").size(); i++) {
                    companySrc.add(mapForm.get("caller_company_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setCompanySrcStarter(companySrc);
            }

            if (Objects.nonNull(mapForm.get("caller_site[]")) && !StringUtils.isEmpty(mapForm.get("caller_site[]").get(0))) {
                List<Integer> siteIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_site[]").size(); i++) {
                    siteIdList.add(Integer.parseInt(mapForm.get("caller_site[]").get(i)));
                }
                request.setSitesStarter(siteIdList);
            }

            if (Objects.nonNull(mapForm.get("caller_site_src[]")) && !StringUtils.isEmpty(mapForm.get("caller_site_src[]").get(0))) {
                List<String> siteSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_site_src[]").size(); i++) {
                    siteSrc.add(mapForm.get("caller_site_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setSiteSrcStarter(siteSrc);
            }

            if (Objects.nonNull(mapForm.get("caller_department[]")) && !StringUtils.isEmpty(mapForm.get("caller_department[]").get(0))) {
                List<Integer> departmentIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_department[]").size(); i++) {
                    departmentIdList.add(Integer.parseInt(mapForm.get("caller_department[]").get(i)));
                }
                request.setDepartmentsStarter(departmentIdList);
            }

            if (Objects.nonNull(mapForm.get("caller_department_src[]")) && !StringUtils.isEmpty(mapForm.get("caller_department_src[]").get(0))) {
                List<String> departmentSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_department_src[]").size(); i++) {
                    departmentSrc.add(mapForm.get("caller_department_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setDepartmentSrcStarter(departmentSrc);
            }

            if (Objects.nonNull(mapForm.get("caller_user[]")) && !StringUtils.isEmpty(mapForm.get("caller_user[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_user[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("caller_user[]").get(i)));
                }
                request.setUsersStarter(userIdList);
            }

            if (Objects.nonNull(mapForm.get("caller_user_src[]")) && !StringUtils.isEmpty(mapForm.get("caller_user_src[]").get(0))) {
                List<String> userSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_user_src[]").size(); i++) {
                    userSrc.add(mapForm.get("caller_user_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setUserSrcStarter(userSrc);
            }

            if (Objects.nonNull(mapForm.get("callee_company[]")) && !StringUtils.isEmpty(mapForm.get("callee_company[]").get(0))) {
                List<Integer> companyIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(mapForm.get("callee_company[]").get(i)));
                }
                request.setCompaniesEnd(companyIdList);
            }

            if (Objects.nonNull(mapForm.get("callee_company_src[]")) && !StringUtils.isEmpty(mapForm.get("callee_company_src[]").get(0))) {
                List<String> companySrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_company_src[]").size(); i++) {
                    companySrc.add(mapForm.get("callee_company_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setCompanySrcEnd(companySrc);
            }

            if (Objects.nonNull(mapForm.get("callee_site[]")) && !StringUtils.isEmpty(mapForm.get("callee_site[]").get(0))) {
                List<Integer> siteIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_site[]").size(); i++) {
                    siteIdList.add(Integer.parseInt(mapForm.get("callee_site[]").get(i)));
                }
                request.setSitesEnd(siteIdList);
            }

            if (Objects.nonNull(mapForm.get("callee_site_src[]")) && !StringUtils.isEmpty(mapForm.get("callee_site_src[]").get(0))) {
                List<String> siteSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_site_src[]").size(); i++) {
                    siteSrc.add(mapForm.get("callee_site_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setSiteSrcEnd(siteSrc);
            }

            if (Objects.nonNull(mapForm.get("callee_department[]")) && !StringUtils.isEmpty(mapForm.get("callee_department[]").get(0))) {
                List<Integer> departmentIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_department[]").size(); i++) {
                    departmentIdList.add(Integer.parseInt(mapForm.get("callee_department[]").get(i)));
                }
                request.setDepartmentsEnd(departmentIdList);
            }

            if (Objects.nonNull(mapForm.get("callee_department_src[]")) && !StringUtils.isEmpty(mapForm.get("callee_department_src[]").get(0))) {
                List<String> departmentSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_department_src[]").size(); i++) {
                    departmentSrc.add(mapForm.get("callee_department_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setDepartmentSrcEnd(departmentSrc);
            }

            if (Objects.nonNull(mapForm.get("callee_user[]")) && !StringUtils.isEmpty(mapForm.get("callee_user[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_user[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("callee_user[]").get(i)));
                }
                request.setUsersEnd(userIdList);
            }

            if (Objects.nonNull(mapForm.get("callee_user_src[]")) && !StringUtils.isEmpty(mapForm.get("callee_user_src[]").get(0))) {
                List<String> userSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_user_src[]").size(); i++) {
                    userSrc.add(mapForm.get("callee_user_src[]").get(i).replace("*", "%").replace("?", "_"));
                }
                request.setUserSrcEnd(userSrc);
            }

            // Caller and callee extensions are split and de-duplicated like the plain extension
            // filter, on whitespace, commas or semicolons.
            if (Objects.nonNull(mapForm.get("caller_extension[]")) && !StringUtils.isEmpty(mapForm.get("caller_extension[]").get(0))) {
                List<String> extensions = new ArrayList<>();
                for (String extension : mapForm.get("caller_extension[]")) {
                    extension = extension.replaceAll("( +)", " ").trim();
                    String[] ex = extension.split("[\\s,;]+");
                    if (ex.length != 0) {
                        extensions.addAll(Arrays.stream(ex)
                            .distinct()
                            .collect(Collectors.toList()));
                    } else {
                        extensions.add(extension);
                    }
                }
                request.setExtensionsCaller(extensions);
            }

            if (Objects.nonNull(mapForm.get("callee_extension[]")) && !StringUtils.isEmpty(mapForm.get("callee_extension[]").get(0))) {
                List<String> extensions = new ArrayList<>();
                for (String extension : mapForm.get("callee_extension[]")) {
                    extension = extension.replaceAll("( +)", " ").trim();
                    String[] ex = extension.split("[\\s,;]+");
                    if (ex.length != 0) {
                        extensions.addAll(Arrays.stream(ex)
                            .distinct()
                            .collect(Collectors.toList()));
                    } else {
                        extensions.add(extension);
                    }
                }
                request.setExtensionsCallee(extensions);
            }

            // Caller and callee user types must be integers; NumberFormatException is not wrapped.
            if (Objects.nonNull(mapForm.get("caller_user_type[]")) && !StringUtils.isEmpty(mapForm.get("caller_user_type[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("caller_user_type[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("caller_user_type[]").get(i)));
                }
                request.setUserTypeCaller(userIdList);
            }

            if (Objects.nonNull(mapForm.get("callee_user_type[]")) && !StringUtils.isEmpty(mapForm.get("callee_user_type[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("callee_user_type[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("callee_user_type[]").get(i)));
                }
                request.setUserTypeCallee(userIdList);
            }

            // Caller and callee countries and cities, and user notes, are copied as submitted.
            if (Objects.nonNull(mapForm.get("caller_country[]")) && !StringUtils.isEmpty(mapForm.get("caller_country[]").get(0))) {
                request.setCountriesCaller(new ArrayList<>(mapForm.get("caller_country[]")));
            }
            if (Objects.nonNull(mapForm.get("caller_city[]")) && !StringUtils.isEmpty(mapForm.get("caller_city[]").get(0))) {
                request.setCitiesCaller(new ArrayList<>(mapForm.get("caller_city[]")));
            }
            if (Objects.nonNull(mapForm.get("callee_country[]")) && !StringUtils.isEmpty(mapForm.get("callee_country[]").get(0))) {
                request.setCountriesCallee(new ArrayList<>(mapForm.get("callee_country[]")));
            }
            if (Objects.nonNull(mapForm.get("callee_city[]")) && !StringUtils.isEmpty(mapForm.get("callee_city[]").get(0))) {
                request.setCitiesCallee(new ArrayList<>(mapForm.get("callee_city[]")));
            }
            if (Objects.nonNull(mapForm.get("user_notes[]")) && !StringUtils.isEmpty(mapForm.get("user_notes[]").get(0))) {
                request.setUserNotes(new ArrayList<>(mapForm.get("user_notes[]")));
            }
            // The default boss ids are parsed as integers in the order they were submitted.
            if (Objects.nonNull(mapForm.get("default_boss_id[]")) && !StringUtils.isEmpty(mapForm.get("default_boss_id[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("default_boss_id[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("default_boss_id[]").get(i)));
                }
                request.setDefaultBossIds(userIdList);
            }
            // The logged-in, show-all and hide-gained flags are stored as integers with no range
            // check.
            if (Objects.nonNull(mapForm.get("logged_in")) && !StringUtils.isEmpty(mapForm.get("logged_in").get(0))) {
                request.setLoggedIn(Integer.parseInt(mapForm.get("logged_in").get(0)));
            }
            if (Objects.nonNull(mapForm.get("show_all_personal")) && !StringUtils.isEmpty(mapForm.get("show_all_personal").get(0))) {
                request.setShowAllPersonnel(Integer.parseInt(mapForm.get("show_all_personal").get(0)));
            }
            if (Objects.nonNull(mapForm.get("show_all_extension")) && !StringUtils.isEmpty(mapForm.get("show_all_extension").get(0))) {
                request.setShowAllExtensions(Integer.parseInt(mapForm.get("show_all_extension").get(0)));
            }
            if (Objects.nonNull(mapForm.get("hide_gained_in_unanswered")) && !StringUtils.isEmpty(mapForm.get("hide_gained_in_unanswered").get(0))) {
                request.setHideGainedInUnanswered(Integer.parseInt(mapForm.get("hide_gained_in_unanswered").get(0)));
            }
        }

        // Fields whose keys were missing and have no default above keep whatever
        // CallListReportRequest starts with.
        return request;
    }

    /**
     * Reads the request bound to the current thread; RequestContextHolder.currentRequestAttributes
     * throws IllegalStateException when none is bound, so map has to run within a servlet request.
     */
    private HttpServletRequest getHttpRequestObject() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * Constructor injection of the two services that map uses when it sets company-name trimming.
     */
    public CallListReportRequestMapper(final IPermissionsService permissionsService,
            final MiscService miscService) {
        this.permissionsService = permissionsService;
        this.miscService = miscService;
    }
}
