/*
 * Turns the flat key/value form of a report-logs request (paging, date and time ranges, entity
 * filters, sorting, export options) into a ReportLogsReportRequest. The single map method reads
 * the keys in a fixed order, because later steps read fields that earlier steps set. Examples: the
 * length default uses top, the computed date range uses the start/end type, delta, unit and align
 * fields, and the time handling rewrites the date strings built before it. Besides the form, it
 * reads the current servlet request and the user in ContextManager to fill the company-name field
 * through the permissions and misc services.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@AllArgsConstructor
@Component
public class ReportLogsRequestMapper implements Mapper<ReportLogsReportRequest, MultiValueMap<String, String>>, LoggerSupport {
    /**
     * Used only when a user is present in the context, to compute the company-name trim for that
     * user and page.
     */
    private IPermissionsService permissionsService;
    /**
     * Supplies the page id for the current request, with a separate lookup for export URLs.
     */
    private MiscService miscService;

    @Override
    public ReportLogsReportRequest map(MultiValueMap<String, String> mapForm) throws BadRequestException {
        ReportLogsReportRequest request = new ReportLogsReportRequest();
        // Taken from the thread-bound Spring request context; its URI is needed below to pick the
        // page-id lookup.
        HttpServletRequest page = getHttpRequestObject();

        // Parsed before length because length falls back to top when length is not sent.
        if (Objects.nonNull(mapForm.get("top")) && !StringUtils.isEmpty(mapForm.get("top").get(0)))
            request.setTop(Integer.parseInt(mapForm.get("top").get(0)));
        // Skipped entirely when there is no context or no user, leaving the company-name field
        // unset. A URI containing "export" anywhere switches to getPageIdForExports.
        if (ContextManager.get() != null && ContextManager.get().getUser() != null)
            request.setCompanyNameTrim(permissionsService.companyNameTrim(ContextManager.get().getUser().getUserId(),
                    page.getRequestURI().contains("export") ? miscService.getPageIdForExports(page) : miscService.getPageId(page)));
        // Paging offset defaults to 0, so the first page is assumed when start is missing or
        // empty.
        if (Objects.nonNull(mapForm.get("start")) && !StringUtils.isEmpty(mapForm.get("start").get(0)))
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        else request.setStart(0);
        // Fallback chain: a sent length wins; otherwise top; otherwise Integer.MAX_VALUE, i.e. no
        // limit. Example: top=50 and no length gives length 50; neither gives 2147483647.
        if (Objects.nonNull(mapForm.get("length")) && !StringUtils.isEmpty(mapForm.get("length").get(0)))
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        else request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        if (Objects.nonNull(mapForm.get("show_all_personal")) && StringUtils.hasLength(mapForm.get("show_all_personal").get(0)))
            request.setShowAllPersonnel(Integer.parseInt(mapForm.get("show_all_personal").get(0)));
        // The start/end type, delta and unit fields are only stored here; they feed the
        // DateRangeParams built further down when no explicit dates arrive.
        if (Objects.nonNull(mapForm.get("start_type")) && !StringUtils.isEmpty(mapForm.get("start_type").get(0)))
            request.setStartType(Integer.parseInt(mapForm.get("start_type").get(0)));
        if (Objects.nonNull(mapForm.get("end_type")) && !StringUtils.isEmpty(mapForm.get("end_type").get(0)))
            request.setEndType(Integer.parseInt(mapForm.get("end_type").get(0)));
        if (Objects.nonNull(mapForm.get("start_delta")) && !StringUtils.isEmpty(mapForm.get("start_delta").get(0)))
            request.setStartDelta(Integer.parseInt(mapForm.get("start_delta").get(0)));
        if (Objects.nonNull(mapForm.get("end_delta")) && !StringUtils.isEmpty(mapForm.get("end_delta").get(0)))
            request.setEndDelta(Integer.parseInt(mapForm.get("end_delta").get(0)));
        if (Objects.nonNull(mapForm.get("start_unit")) && !StringUtils.isEmpty(mapForm.get("start_unit").get(0)))
            request.setStartUnit(Integer.parseInt(mapForm.get("start_unit").get(0)));
        if (Objects.nonNull(mapForm.get("end_unit")) && !StringUtils.isEmpty(mapForm.get("end_unit").get(0)))
            request.setEndUnit(Integer.parseInt(mapForm.get("end_unit").get(0)));
        // Explicit dates are used only when both date_start and date_end are non-empty; a lone
        // date_start is dropped and both are set to null so a range can be computed from date_type
        // below.
        if (Objects.nonNull(mapForm.get("date_start")) && !StringUtils.isEmpty(mapForm.get("date_start").get(0))
                && Objects.nonNull(mapForm.get("date_end")) && !StringUtils.isEmpty(mapForm.get("date_end").get(0))) {
            request.setDateStart(mapForm.get("date_start").get(0));
            request.setDateEnd(mapForm.get("date_end").get(0));
            //concat time
            if(Objects.nonNull(mapForm.get("time_type"))&& !StringUtils.isEmpty(mapForm.get("time_type").get(0))) {
                // Time type "0" appends the sent time_start and time_end to the two dates, e.g.
                // time_start "08:30:00" gives "<date_start> 08:30:00".
                if (mapForm.get("time_type").get(0).equals("0")) {
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat(mapForm.get("time_start").get(0)));
                    request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat(mapForm.get("time_end").get(0)));
                }else if(mapForm.get("time_type").get(0).equals("-2")) {
                    // For "-2" only the start takes the sent time; the end gets " 23:59:59"
                    // appended, unless date_end already contains a space and so already carries a
                    // time part.
                    if (request.getDateEnd().split(" ").length < 2)
                        request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat("23:59:59"));
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat(mapForm.get("time_start").get(0)));
                }else{
                    // Any other time type keeps a date that already has a time part and otherwise
                    // pads it to cover whole days: " 00:00:00" on the start, " 23:59:59" on the
                    // end.
                    if(request.getDateStart().split(" ").length < 2)
                        request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat("00:00:00"));
                    if (request.getDateEnd().split(" ").length< 2)
                        request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat("23:59:59"));
                }

            }
        } else {
            // Null dates here are what lets the date_type block compute a range instead.
            request.setDateStart(null);
            request.setDateEnd(null);
        }
        // These four fields must be parsed before the date_type block, which reads them when
        // building DateRangeParams.
        if (Objects.nonNull(mapForm.get("delta_parameter")) && !StringUtils.isEmpty(mapForm.get("delta_parameter").get(0)))
            request.setDeltaParameter(Integer.parseInt(mapForm.get("delta_parameter").get(0)));
        if (Objects.nonNull(mapForm.get("time_unit")) && !StringUtils.isEmpty(mapForm.get("time_unit").get(0)))
            request.setTimeUnit(Integer.parseInt(mapForm.get("time_unit").get(0)));
        if (Objects.nonNull(mapForm.get("align_start")) && !StringUtils.isEmpty(mapForm.get("align_start").get(0)))
            request.setAlignStart(Integer.parseInt(mapForm.get("align_start").get(0)));
        if (Objects.nonNull(mapForm.get("exclude_last_period")) && !StringUtils.isEmpty(mapForm.get("exclude_last_period").get(0)))
            request.setExcludeLastPeriod(Integer.parseInt(mapForm.get("exclude_last_period").get(0)));
        // A range is computed only when date_type is sent and no explicit dates were accepted
        // above; explicit dates always win over the computed range.
        if (Objects.nonNull(mapForm.get("date_type")) && !StringUtils.isEmpty(mapForm.get("date_type").get(0))) {
            request.setDateType(Integer.parseInt(mapForm.get("date_type").get(0)));
            if (Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd())) {
                DateRange dates;
                // Three variants: time unit and delta both set pass both; delta alone passes a
                // null time unit; otherwise both are passed as null. A time unit sent without a
                // delta therefore falls to the last variant and is not passed on.
                if (Objects.nonNull(request.getTimeUnit()) && Objects.nonNull(request.getDeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getDateType(), null, null, request.getDeltaParameter(), request.getTimeUnit(), request.getStartType(), request.getEndType(), request.getStartDelta(), request.getEndDelta(), request.getStartUnit(), request.getEndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getDeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getDateType(), null, null, request.getDeltaParameter(), null, request.getStartType(), request.getEndType(), request.getStartDelta(), request.getEndDelta(), request.getStartUnit(), request.getEndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getDateType(), null, null, null, null, request.getStartType(), request.getEndType(), request.getStartDelta(), request.getEndDelta(), request.getStartUnit(), request.getEndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                // The computed start and end replace the nulls left by the explicit-date branch.
                request.setDateStart(dates.getStartDate());
                request.setDateEnd(dates.getEndDate());
            }
        } else request.setDateType(DateTypeEnums.THIS_MONTH.getValue());
        // Only the first entry is checked for emptiness. Every entry must contain a "/": the text
        // before it is the start and the text after it the end, both trimmed, so "a / b" gives
        // start "a" and end "b".
        if (Objects.nonNull(mapForm.get("date_ranges[]")) && !StringUtils.isEmpty(mapForm.get("date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("date_ranges[]").get(i).split("/")[0].trim());
                dateRange.setEndDate(mapForm.get("date_ranges[]").get(i).split("/")[1].trim());
                dateRangeList.add(dateRange);
            }
            request.setDateRanges(dateRangeList);
        }
        // Any time type other than 0, including a missing one stored as -1, loads the default
        // start and end times. Type 0 relies on the times parsed next.
        if (Objects.nonNull(mapForm.get("time_type")) && !StringUtils.isEmpty(mapForm.get("time_type").get(0))) {
            request.setTimeType(Integer.parseInt(mapForm.get("time_type").get(0)));
            if (request.getTimeType() != 0) {
                request.setTimeStartDefaultValues();
                request.setTimeEndDefaultValues();
            }
        } else {
            request.setTimeType(-1);
            request.setTimeStartDefaultValues();
            request.setTimeEndDefaultValues();
        }
        // The hour, minute and second are parsed only for time types 0 and -2. For other types the
        // time_start string is stored but its parts keep the defaults set above.
        if (Objects.nonNull(mapForm.get("time_start")) && !StringUtils.isEmpty(mapForm.get("time_start").get(0))) {
            request.setTimeStart(mapForm.get("time_start").get(0));
            String[] arrayTimeStart = request.getTimeStart().split(":");
            if (request.getTimeType() == 0 || request.getTimeType() == -2) {
                if(request.getTimeType() == -2){
                    // For -2 the time part of dateStart is replaced: it is split on the space and
                    // the date part is kept with time_start appended. This is skipped when the
                    // date type is 13.
                    if(request.getDateType() != 13) {
                        String date = request.getDateStart();
                        String[] time = date.split(" ");
                        date = time[0] + " " + request.getTimeStart();
                        request.setDateStart(date);
                    }
                }
            // time_start must be "H:M:S" with three numeric parts. An out-of-range part is reset
            // to 0 rather than rejected, e.g. "25:10:05" becomes hour 0, minute 10, second 5.
            request.setTimeStartHour(Integer.parseInt(arrayTimeStart[0]));
            if (request.getTimeStartHour() < 0 || request.getTimeStartHour() > 23)
                request.setTimeStartHour(0);
            request.setTimeStartMinute(Integer.parseInt(arrayTimeStart[1]));
            if (request.getTimeStartMinute() < 0 || request.getTimeStartMinute() > 59)
                request.setTimeStartMinute(0);
            request.setTimeStartSecond(Integer.parseInt(arrayTimeStart[2]));
            if (request.getTimeStartSecond() < 0 || request.getTimeStartSecond() > 59)
                request.setTimeStartSecond(0);
        }
        }
        // Unlike the start time, the end time is parsed for every time type. Out-of-range parts
        // clamp to the end of the day instead of 0, e.g. "24:61:00" gives 23, 59, 0.
        if (Objects.nonNull(mapForm.get("time_end")) && !StringUtils.isEmpty(mapForm.get("time_end").get(0))) {
            request.setTimeEnd(mapForm.get("time_end").get(0));
            String[] arrayTimeEnd = request.getTimeEnd().split(":");
            request.setTimeEndHour(Integer.parseInt(arrayTimeEnd[0]));
            if (request.getTimeEndHour() < 0 || request.getTimeEndHour() > 23)
                request.setTimeEndHour(23);
            request.setTimeEndMinute(Integer.parseInt(arrayTimeEnd[1]));
            if (request.getTimeEndMinute() < 0 || request.getTimeEndMinute() > 59)
                request.setTimeEndMinute(59);
            request.setTimeEndSecond(Integer.parseInt(arrayTimeEnd[2]));
            if (request.getTimeEndSecond() < 0 || request.getTimeEndSecond() > 59)
                request.setTimeEndSecond(59);
        }
        if (Objects.nonNull(mapForm.get("favourite_report_id")) && !StringUtils.isEmpty(mapForm.get("favourite_report_id").get(0)))
            request.setFavouriteReportId(Integer.parseInt(mapForm.get("favourite_report_id").get(0)));
        if (Objects.nonNull(mapForm.get("subscribers")) && !StringUtils.isEmpty(mapForm.get("subscribers").get(0)))
            request.setSubscribers(Integer.parseInt(mapForm.get("subscribers").get(0)));
        // Sending subscribers turns off all company, site, department and user filters below; they
        // are read only when subscribers is absent.
        if (Objects.isNull(request.getSubscribers())) {
            if (Objects.nonNull(mapForm.get("company[]")) && !StringUtils.isEmpty(mapForm.get("company[]").get(0))) {
                List<Integer> companyIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
                }
                request.setCompanies(companyIdList);
            }
            // In the free-text search lists, "*" is rewritten as "%" and "?" as "_", the SQL LIKE
            // wildcard characters, e.g. "ab*c?" becomes "ab%c_". Literal % and _ in the input pass
            // through unchanged.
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
        // Only the first sort column and direction are read; any further order[n] entries are
        // ignored. The direction text is stored as sent.
        if (Objects.nonNull(mapForm.get("order[0][column]")) && !StringUtils.isEmpty(mapForm.get("order[0][column]").get(0)))
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));
        if (Objects.nonNull(mapForm.get("order[0][dir]")) && !StringUtils.isEmpty(mapForm.get("order[0][dir]").get(0)))
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));
        if (Objects.nonNull(mapForm.get("url[]")) && StringUtils.hasLength(mapForm.get("url[]").get(0))) {
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < mapForm.get("url[]").size(); i++) {
                // Square brackets are removed from every URL entry, e.g. "[/api/x]" becomes
                // "/api/x".
                urls.add(mapForm.get("url[]").get(i).replace("[", "").replace("]", ""));
            }
            request.setUrl(urls);
        }

        if (Objects.nonNull(mapForm.get("url_params[]")) && !StringUtils.isEmpty(mapForm.get("url_params[]").get(0)))
            request.setUrlParameters(mapForm.get("url_params[]"));
        // Every log type entry must be numeric, since each one is parsed, not just the first.
        if (Objects.nonNull(mapForm.get("log_type[]")) && !StringUtils.isEmpty(mapForm.get("log_type[]").get(0)) ) {
            ArrayList<Integer> logTypes = new ArrayList<>();
            mapForm.get("log_type[]").forEach(logType -> logTypes.add(Integer.parseInt(logType)));
            request.setLogType(logTypes);
        }
        if (Objects.nonNull(mapForm.get("http_status[]")) && !StringUtils.isEmpty(mapForm.get("http_status[]").get(0)))
            request.setHttpStatus(mapForm.get("http_status[]"));
        if (Objects.nonNull(mapForm.get("decimal")) && !StringUtils.isEmpty(mapForm.get("decimal").get(0)))
            request.setDigitsAfterFloatPoint(Integer.parseInt(mapForm.get("decimal").get(0)));
        // The list is copied into a new ArrayList before it is stored.
        if(Objects.nonNull(mapForm.get("ip_address[]")) && !StringUtils.isEmpty(mapForm.get("ip_address[]").get(0)))
            request.setIpAddress(new ArrayList<>(mapForm.get("ip_address[]")));
        // The first value_filters string is handed whole to ReportHelper.convertValueFilters,
        // which builds the filter objects.
        if(Objects.nonNull(mapForm.get("value_filters")) && !StringUtils.isEmpty(mapForm.getFirst("value_filters")))
            request.setValueFilters(ReportHelper.convertValueFilters(mapForm.get("value_filters").get(0)));
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other non-empty
        // text, such as "1" or "yes", gives false.
        if(Objects.nonNull(mapForm.get("show_title")) && !StringUtils.isEmpty(mapForm.get("show_title").get(0)))
            request.setShowTitle(Boolean.parseBoolean(mapForm.get("show_title").get(0)));
        if(Objects.nonNull(mapForm.get("show_record_no")) && !StringUtils.isEmpty(mapForm.get("show_record_no").get(0)))
            request.setShowRecordNo(Boolean.parseBoolean(mapForm.get("show_record_no").get(0)));
        // Recipient user ids are parsed the same way as the user[] filter, but they are read
        // whether or not subscribers was sent.
        if(Objects.nonNull(mapForm.get("user2send[]")) && !StringUtils.isEmpty(mapForm.get("user2send[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user2send[]").get(i)));
            }
            request.setSendUsers(userIdList);
        }
        if(Objects.nonNull(mapForm.get("user_notes[]")) && !StringUtils.isEmpty(mapForm.get("user_notes[]").get(0)))
            request.setUserNotes(new ArrayList<>(mapForm.get("user_notes[]")));
        if(Objects.nonNull(mapForm.get("default_boss_id[]")) && !StringUtils.isEmpty(mapForm.get("default_boss_id[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for(int i = 0 ; i < mapForm.get("default_boss_id[]").size() ; i++){
                userIdList.add(Integer.parseInt(mapForm.get("default_boss_id[]").get(i)));
            }
            request.setDefaultBossIds(userIdList);
        }
        if(Objects.nonNull(mapForm.get("logged_in")) && !StringUtils.isEmpty(mapForm.get("logged_in").get(0)))
            request.setLoggedIn(Integer.parseInt(mapForm.get("logged_in").get(0)));
        if(Objects.nonNull(mapForm.get("user_name[]")) && !StringUtils.isEmpty(mapForm.get("user_name[]").get(0)))
            request.setUserNames(new ArrayList<>(mapForm.get("user_name[]")));
        if(Objects.nonNull(mapForm.get("record_number[]")) && !StringUtils.isEmpty(mapForm.get("record_number[]").get(0)))
            request.setRecordNumbers(new ArrayList<>(mapForm.get("record_number[]")));
        if(Objects.nonNull(mapForm.get("title[]")) && !StringUtils.isEmpty(mapForm.get("title[]").get(0)))
            request.setTitles(new ArrayList<>(mapForm.get("title[]")));
        // Fields whose keys were not sent keep whatever ReportLogsReportRequest itself holds by
        // default.
        return request;
    }

    /**
     * Relies on Spring having bound a servlet request to the current thread:
     * currentRequestAttributes throws IllegalStateException when none is bound, and the cast
     * assumes a servlet environment.
     */
    private HttpServletRequest getHttpRequestObject() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

}
