/*
 * Converts the flat form or query parameters of a personnel list report call into one
 * PersonnelListReportRequest, filling filters, three numbered date windows (t1, t2, t3) and an
 * unsuffixed one, paging, sorting, export and bulk-action settings. The single map method makes
 * two passes over the same map. The first pass reads bracketed multi-valued keys such as
 * user_name[] and the first value of plain keys. The second pass reads plain keys whose one value
 * holds a comma separated list, and where both passes write the same field the later write wins.
 * Date windows come either from explicit start/end values padded to whole days or from
 * ReportHelper, computed from a date type and its delta settings.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ExportDefinition;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring-managed mapper whose only state is the injected MiscService, supplied through the
 * constructor Lombok generates. Everything map builds lives in locals and in the request it
 * returns, so nothing carries over from one call to the next.
 */
@Component
@AllArgsConstructor
public class PersonnelListRequestMapper implements Mapper<PersonnelListReportRequest, MultiValueMap<String, String>> {

    /**
     * Used only once per call, to turn the servlet request bound to the current thread into the
     * page id stored on the result.
     */
    private MiscService miscService;

    /**
     * Maps the given form data to a PersonnelListReportRequest object.
     *
     * @param mapForm The MultiValueMap containing the form data.
     * @return The PersonnelListReportRequest object mapped from the form data.
     * @throws BadRequestException If the provided request parameters are invalid.
     */
    @Override
    public PersonnelListReportRequest map(final MultiValueMap<String, String> mapForm) throws BadRequestException {
        // The bundle is picked before any parsing so that every BadRequestException below carries
        // a message in the caller's language. Message keys are looked up only at the moment an
        // error is raised, so a valid request never touches the bundle.
        ResourceBundle bundle = null;
        // Fetched first because getHttpRequestObject needs a request bound to the current thread,
        // so map can only run while an HTTP request is being served.
        HttpServletRequest httpRequest=getHttpRequestObject();
        // With a context, the user's locale string builds the Locale, so a user locale of "de"
        // asks the messages bundle for "de". Without a context, English messages are used.
        if(ContextManager.get()!=null)
        {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        }
        else
        {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        // The request starts empty, and every field that no block below matches keeps the default
        // of PersonnelListReportRequest.
        final PersonnelListReportRequest request = new PersonnelListReportRequest();
        // A leading "n." is removed from the resolved page id, so "n.abc" is stored as "abc" while
        // "abc" is kept unchanged. Only the first two characters are ever dropped; a later "n."
        // inside the id stays.
        String pageId=miscService.getPageId(httpRequest);
        if (pageId.startsWith("n.")) {
            pageId=pageId.substring(2);
        }
        request.setPageId(pageId);
        // The whole form is also kept as a query string built by ReportUtility, next to the parsed
        // fields.
        if (Objects.nonNull(mapForm)) {
            request.setRequestQuery(ReportUtility.convertMultiValuedMapToQueryParam(mapForm));
        }

        // Only the first entry is tested for text. Once it has some, every entry of user_name[] is
        // processed, and an empty later entry adds an empty string to the list.
        if (Objects.nonNull(mapForm.get("user_name[]")) && !StringUtils.isEmpty(mapForm.get("user_name[]").get(0))) {
            // Split the list using commas, spaces, or semicolons as separators
            List<String> username = new ArrayList<>();
            // Each value is handled on its own: runs of spaces collapse, the ends are trimmed, and
            // the text splits on any run of whitespace, commas or semicolons. Duplicates are
            // removed only within that one value, so "ann, bob;ann" gives [ann, bob], but a second
            // value "ann" adds ann again.
            for (String x : mapForm.get("user_name[]")) {
                x = x.replaceAll("( +)", " ").trim();
                String[] username1 = x.split("[\\s,;]+");
                // String.split drops trailing empty tokens, so a value made only of separators,
                // such as ";", yields no tokens at all. In that case the trimmed value itself is
                // added instead.
                if (username1.length != 0) {
                    username.addAll(Arrays.stream(username1).distinct().collect(Collectors.toList()));
                } else {
                    username.add(x);
                }
            }
            request.setUserName(username);
        }

        // Record numbers follow the same splitting rule as user names and stay strings, so "12
        // 34,56" becomes ["12", "34", "56"]. No numeric parsing happens here.
        if (Objects.nonNull(mapForm.get("record_number[]")) && !StringUtils.isEmpty(mapForm.get("record_number[]").get(0))) {
            // Split the list using commas, spaces, or semicolons as separators
            List<String> nums = new ArrayList<>();
            for (String x : mapForm.get("record_number[]")) {
                x = x.replaceAll("( +)", " ").trim();
                String[] num = x.split("[\\s,;]+");
                if (num.length != 0) {
                    nums.addAll(Arrays.stream(num).distinct().collect(Collectors.toList()));
                } else {
                    nums.add(x);
                }
            }
            request.setRecordNo(nums);
        }

        // Titles follow the same collapse, trim, split and per-value distinct rule as user names.
        if (Objects.nonNull(mapForm.get("title[]")) && !StringUtils.isEmpty(mapForm.get("title[]").get(0))) {
            // Split the list using commas, spaces, or semicolons as separators
            List<String> titles = new ArrayList<>();
            for (String x : mapForm.get("title[]")) {
                x = x.replaceAll("( +)", " ").trim();
                String[] title = x.split("[\\s,;]+");
                if (title.length != 0) {
                    titles.addAll(Arrays.stream(title).distinct().collect(Collectors.toList()));
                } else {
                    titles.add(x);
                }
            }
            request.setTitle(titles);
        }

        // Emails are copied as sent, one list entry per value, with none of the splitting or
        // trimming used for names.
        if (Objects.nonNull(mapForm.get("email[]")) && !StringUtils.isEmpty(mapForm.get("email[]").get(0))) {
            request.setEmails(new ArrayList<>(mapForm.get("email[]")));
        }

        // Extensions follow the user name splitting rule, so a single value "101 102;101" yields
        // [101, 102].
        if (Objects.nonNull(mapForm.get("extension[]")) && !StringUtils.isEmpty(mapForm.get("extension[]").get(0))) {
            List<String> extensions = new ArrayList<>();
            for (String extension : mapForm.get("extension[]")) {
                extension = extension.replaceAll("( +)", " ").trim();
                String[] ex = extension.split("[\\s,;]+");
                if (ex.length != 0) {
                    extensions.addAll(Arrays.stream(ex).distinct().collect(Collectors.toList()));
                } else {
                    extensions.add(extension);
                }
            }
            request.setExtensions(extensions);
        }

        // Telephone numbers are copied unchanged, one entry per value, in the order sent.
        if (Objects.nonNull(mapForm.get("full_number[]")) && !StringUtils.isEmpty(mapForm.get("full_number[]").get(0))) {
            request.setTelNumbers(new ArrayList<>(mapForm.get("full_number[]")));
        }

        // Each profile id goes through Integer.parseInt. No handler surrounds this block, so a
        // non-numeric entry leaves map as a NumberFormatException, not a BadRequestException.
        if (Objects.nonNull(mapForm.get("profile_id[]")) && !StringUtils.isEmpty(mapForm.get("profile_id[]").get(0))) {
            List<Integer> profileList = new ArrayList<>();
            mapForm.get("profile_id[]").forEach(profile -> {
                profileList.add(Integer.parseInt(profile));
            });
            request.setProfileIds(profileList);
        }

        // Multi-valued boss ids fill bossIds. The plain default_boss_id key is read separately
        // below and can fill both bossIds and the single bossId.
        if (Objects.nonNull(mapForm.get("default_boss_id[]")) && !StringUtils.isEmpty(mapForm.get("default_boss_id[]").get(0))) {
            List<Integer> bossIdList = new ArrayList<>();
            mapForm.get("default_boss_id[]").forEach(boss -> {
                bossIdList.add(Integer.parseInt(boss));
            });
            request.setBossIds(bossIdList);
        }

        // isInvalidRange is set only when the first value is "1", and then it is always true. Any
        // other value leaves the field at its default rather than setting false.
        if (Objects.nonNull(mapForm.get("invalid_range")) && !StringUtils.isEmpty(mapForm.get("invalid_range").get(0)) && mapForm.get("invalid_range").get(0).equals("1")) {
            request.setIsInvalidRange(mapForm.get("invalid_range").get(0).equals("1"));
        }

        // Company ids are parsed in the order sent and duplicates are kept, so "3","8","3" gives
        // [3, 8, 3].
        if (Objects.nonNull(mapForm.get("company[]")) && !StringUtils.isEmpty(mapForm.get("company[]").get(0))) {
            List<Integer> companyIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("company[]").size(); i++) {
                companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
            }
            request.setCompanies(companyIdList);
        }

        // Site ids use the same ordered, duplicate-keeping integer parsing as companies.
        if (Objects.nonNull(mapForm.get("site[]")) && !StringUtils.isEmpty(mapForm.get("site[]").get(0))) {
            List<Integer> siteIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("site[]").size(); i++) {
                siteIdList.add(Integer.parseInt(mapForm.get("site[]").get(i)));
            }
            request.setSites(siteIdList);
        }

        // Department ids are parsed the same way as companies and sites.
        if (Objects.nonNull(mapForm.get("department[]")) && !StringUtils.isEmpty(mapForm.get("department[]").get(0))) {
            List<Integer> departmentIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("department[]").size(); i++) {
                departmentIdList.add(Integer.parseInt(mapForm.get("department[]").get(i)));
            }
            request.setDepartments(departmentIdList);
        }

        // User ids fill users. The user2send[] list further down is a separate field.
        if (Objects.nonNull(mapForm.get("user[]")) && !StringUtils.isEmpty(mapForm.get("user[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user[]").get(i)));
            }
            request.setUsers(userIdList);
        }

        if (Objects.nonNull(mapForm.get("company_src[]")) && !StringUtils.isEmpty(mapForm.get("company_src[]").get(0))) {
            List<String> companySrc = new ArrayList<>();
            // For example, "Acme*" becomes "Acme%" and "A?me" becomes "A_me". All other characters
            // pass through untouched.
            for (int i = 0; i < mapForm.get("company_src[]").size(); i++) {
                // Turn user wildcards into SQL LIKE wildcards
                companySrc.add(mapForm.get("company_src[]").get(i).replace("*", "%").replace("?", "_"));
            }
            request.setCompanySrc(companySrc);
        }

        // Site search patterns get the same "*" to "%" and "?" to "_" translation as company
        // patterns.
        if (Objects.nonNull(mapForm.get("site_src[]")) && !StringUtils.isEmpty(mapForm.get("site_src[]").get(0))) {
            List<String> siteSrc = new ArrayList<>();
            for (int i = 0; i < mapForm.get("site_src[]").size(); i++) {
                siteSrc.add(mapForm.get("site_src[]").get(i).replace("*", "%").replace("?", "_"));
            }
            request.setSiteSrc(siteSrc);
        }

        // Department search patterns are translated like company patterns.
        if (Objects.nonNull(mapForm.get("department_src[]")) && !StringUtils.isEmpty(mapForm.get("department_src[]").get(0))) {
            List<String> departmentSrc = new ArrayList<>();
            for (int i = 0; i < mapForm.get("department_src[]").size(); i++) {
                departmentSrc.add(mapForm.get("department_src[]").get(i).replace("*", "%").replace("?", "_"));
            }
            request.setDepartmentSrc(departmentSrc);
        }

        // User search patterns are translated like company patterns.
        if (Objects.nonNull(mapForm.get("user_src[]")) && !StringUtils.isEmpty(mapForm.get("user_src[]").get(0))) {
            List<String> userSrc = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user_src[]").size(); i++) {
                userSrc.add(mapForm.get("user_src[]").get(i).replace("*", "%").replace("?", "_"));
            }
            request.setUserSrc(userSrc);
        }

        // User types are parsed as integers into userType. The local list only shares its name
        // with the user id block; the two lists are separate.
        if (Objects.nonNull(mapForm.get("user_type[]")) && !StringUtils.isEmpty(mapForm.get("user_type[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user_type[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user_type[]").get(i)));
            }
            request.setUserType(userIdList);
        }

        // The plain default_boss_id value fills bossId only when it contains no comma, so "7" sets
        // 7 while "7,9" is skipped here. A non-numeric value such as "x" is turned into a
        // BadRequestException with the Invalid_parameter_set message.
        if (Objects.nonNull(mapForm.getFirst("default_boss_id")) && !StringUtils.isEmpty(mapForm.getFirst("default_boss_id")) && !mapForm.getFirst("default_boss_id").contains(",")) {
            try {
                request.setBossId(Integer.parseInt(mapForm.get("default_boss_id").get(0)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        // A change status is accepted only together with a t1 date type. Without a t1 date type
        // the call fails with Missing_last_update_date, even when the status itself is valid.
        if (Objects.nonNull(mapForm.getFirst("change_status")) && !StringUtils.isEmpty(mapForm.getFirst("change_status"))) {
            if (Objects.nonNull(mapForm.get("t1_date_type")) && !StringUtils.isEmpty(mapForm.get("t1_date_type").get(0))) {
                try {
                    // Only 1 to 5 are accepted, so "0" and "6" are rejected while "3" is stored.
                    // The BadRequestException thrown here passes through the NumberFormatException
                    // handler, which catches only parse failures such as "abc".
                    if (Integer.parseInt(mapForm.get("change_status").get(0)) < 1 || Integer.parseInt(mapForm.get("change_status").get(0)) > 5) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                    request.setChangeStatus(Integer.parseInt(mapForm.get("change_status").get(0)));
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            } else {
                throw new BadRequestException(bundle.getString("Missing_last_update_date"));
            }
        }

        // Sync sources are copied as strings, in the order sent.
        if (Objects.nonNull(mapForm.get("sync[]")) && !StringUtils.isEmpty(mapForm.get("sync[]").get(0))) {
            List<String> syncList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("sync[]").size(); i++) {
                syncList.add(mapForm.get("sync[]").get(i));
            }
            request.setSources(syncList);
        }

        // The t1 start/end type, delta and unit values are parsed before the t1 date type, because
        // the derivation there passes them straight to ReportHelper.
        if (Objects.nonNull(mapForm.get("t1_start_type")) && !StringUtils.isEmpty(mapForm.get("t1_start_type").get(0))) {
            request.setT1StartType(Integer.parseInt(mapForm.get("t1_start_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_end_type")) && !StringUtils.isEmpty(mapForm.get("t1_end_type").get(0))) {
            request.setT1EndType(Integer.parseInt(mapForm.get("t1_end_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_start_delta")) && !StringUtils.isEmpty(mapForm.get("t1_start_delta").get(0))) {
            request.setT1StartDelta(Integer.parseInt(mapForm.get("t1_start_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_end_delta")) && !StringUtils.isEmpty(mapForm.get("t1_end_delta").get(0))) {
            request.setT1EndDelta(Integer.parseInt(mapForm.get("t1_end_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_start_unit")) && !StringUtils.isEmpty(mapForm.get("t1_start_unit").get(0))) {
            request.setT1StartUnit(Integer.parseInt(mapForm.get("t1_start_unit").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_end_unit")) && !StringUtils.isEmpty(mapForm.get("t1_end_unit").get(0))) {
            request.setT1EndUnit(Integer.parseInt(mapForm.get("t1_end_unit").get(0)));
        }

        // alignStart and excludeLastPeriod have no window prefix. The same two values feed every
        // date derivation: t1, t2, t3 and the unsuffixed window.
        if (Objects.nonNull(mapForm.get("align_start")) && !StringUtils.isEmpty(mapForm.get("align_start").get(0))) {
            request.setAlignStart(Integer.parseInt(mapForm.get("align_start").get(0)));
        }

        if (Objects.nonNull(mapForm.get("exclude_last_period")) && !StringUtils.isEmpty(mapForm.get("exclude_last_period").get(0))) {
            request.setExcludeLastPeriod(Integer.parseInt(mapForm.get("exclude_last_period").get(0)));
        }

        // Explicit bounds are used only as a pair. If either side is missing or empty, both are
        // set to null, and the date type block below may then derive them.
        if (Objects.nonNull(mapForm.get("t1_date_start")) && !StringUtils.isEmpty(mapForm.get("t1_date_start").get(0))
                && Objects.nonNull(mapForm.get("t1_date_end")) && !StringUtils.isEmpty(mapForm.get("t1_date_end").get(0))) {

            request.setT1DateStart(mapForm.get("t1_date_start").get(0));
            request.setT1DateEnd(mapForm.get("t1_date_end").get(0));
            // A value without a space counts as a bare date and is padded to cover the whole day:
            // the start gets 00:00:00 and the end 23:59:59. A value that already holds a space
            // keeps its own time part.
            if (request.getT1DateStart().split(" ").length < 2) {
                request.setT1DateStart(mapForm.get("t1_date_start").get(0).concat(" ").concat("00:00:00"));
            }

            if (request.getT1DateEnd().split(" ").length < 2) {
                request.setT1DateEnd(mapForm.get("t1_date_end").get(0).concat(" ").concat("23:59:59"));
            }
        } else {
            request.setT1DateStart(null);
            request.setT1DateEnd(null);
        }

        // Delta and time unit must be set before the date type block below, which tests them to
        // choose what to pass to ReportHelper.
        if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && !StringUtils.isEmpty(mapForm.get("t1_delta_parameter").get(0))) {
            request.setT1DeltaParameter(Integer.parseInt(mapForm.get("t1_delta_parameter").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t1_time_unit")) && !StringUtils.isEmpty(mapForm.get("t1_time_unit").get(0))) {
            request.setT1TimeUnit(Integer.parseInt(mapForm.get("t1_time_unit").get(0)));
        }

        // The date type drives the t1 window. When it is missing, a THIS_MONTH default is stored
        // instead.
        if (Objects.nonNull(mapForm.get("t1_date_type")) && !StringUtils.isEmpty(mapForm.get("t1_date_type").get(0))) {
            request.setT1DateType(Integer.parseInt(mapForm.get("t1_date_type").get(0)));

            // A t1 date type of 9 sets hideChartIcon. In this method the flag is only ever set to
            // true, by this check and by the matching t2 and t3 checks, and never cleared.
            if (request.getT1DateType().equals(9)) {
                request.setHideChartIcon(true);
            }

            // Bounds are derived only when neither was supplied as an explicit pair, so explicit
            // dates always take precedence over the date type.
            if (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                DateRange dates;

                // The three branches differ only in the delta and time unit they pass. Both go in
                // when both are present; the delta alone goes in with a null unit; otherwise
                // neither does. A time unit sent without a delta is therefore never passed on.
                if (Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1DeltaParameter(), request.getT1TimeUnit(), request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getT1DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1DeltaParameter(), null, request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, null, null, request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                // The computed bounds replace the nulls, so the t1 window now holds whatever
                // ReportHelper derived from the date type.
                request.setT1DateStart(dates.getStartDate());
                request.setT1DateEnd(dates.getEndDate());
            }
        } else {
            // Without a date type the type falls back to THIS_MONTH, but no bounds are derived.
            // The t1 start and end stay as set above: an explicit pair or null.
            request.setT1DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // Each entry has the form start/end. The parts are trimmed and padded to whole days, so "A
        // / B" gives start "A 00:00:00" and end "B 23:59:59". An entry without a slash throws
        // ArrayIndexOutOfBoundsException when index 1 is read.
        if (Objects.nonNull(mapForm.get("t1_date_ranges[]")) && !StringUtils.isEmpty(mapForm.get("t1_date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("t1_date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("t1_date_ranges[]").get(i).split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("t1_date_ranges[]").get(i).split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT1DateRanges(dateRangeList);
        }

        // The t2 window repeats the t1 rules under its own t2_ keys. Only alignStart and
        // excludeLastPeriod are shared with the other windows.
        if (Objects.nonNull(mapForm.get("t2_start_type")) && !StringUtils.isEmpty(mapForm.get("t2_start_type").get(0))) {
            request.setT2StartType(Integer.parseInt(mapForm.get("t2_start_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t2_end_type")) && !StringUtils.isEmpty(mapForm.get("t2_end_type").get(0))) {
            request.setT2EndType(Integer.parseInt(mapForm.get("t2_end_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t2_start_delta")) && !StringUtils.isEmpty(mapForm.get("t2_start_delta").get(0))) {
            request.setT2StartDelta(Integer.parseInt(mapForm.get("t2_start_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t2_end_delta")) && !StringUtils.isEmpty(mapForm.get("t2_end_delta").get(0))) {
            request.setT2EndDelta(Integer.parseInt(mapForm.get("t2_end_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t2_start_unit")) && !StringUtils.isEmpty(mapForm.get("t2_start_unit").get(0))) {
            request.setT2StartUnit(Integer.parseInt(mapForm.get("t2_start_unit").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t2_end_unit")) && !StringUtils.isEmpty(mapForm.get("t2_end_unit").get(0))) {
            request.setT2EndUnit(Integer.parseInt(mapForm.get("t2_end_unit").get(0)));
        }

        // As for t1, an explicit t2 pair is used only when both sides are present, and bare dates
        // are padded to whole days.
        if (Objects.nonNull(mapForm.get("t2_date_start")) && !StringUtils.isEmpty(mapForm.get("t2_date_start").get(0))
                && Objects.nonNull(mapForm.get("t2_date_end")) && !StringUtils.isEmpty(mapForm.get("t2_date_end").get(0))) {

            request.setT2DateStart(mapForm.get("t2_date_start").get(0));
            request.setT2DateEnd(mapForm.get("t2_date_end").get(0));
            if (request.getT2DateStart().split(" ").length < 2) {
                request.setT2DateStart(mapForm.get("t2_date_start").get(0).concat(" ").concat("00:00:00"));
            }

            if (request.getT2DateEnd().split(" ").length < 2) {
                request.setT2DateEnd(mapForm.get("t2_date_end").get(0).concat(" ").concat("23:59:59"));
            }
        } else {
            request.setT2DateStart(null);
            request.setT2DateEnd(null);
        }

        // The t2 delta and time unit are read before the t2 date type so the derivation below can
        // see them.
        if (Objects.nonNull(mapForm.get("t2_delta_parameter")) && !StringUtils.isEmpty(mapForm.get("t2_delta_parameter").get(0))) {
            request.setT2DeltaParameter(Integer.parseInt(mapForm.get("t2_delta_parameter").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t2_time_unit")) && !StringUtils.isEmpty(mapForm.get("t2_time_unit").get(0))) {
            request.setT2TimeUnit(Integer.parseInt(mapForm.get("t2_time_unit").get(0)));
        }

        // The t2 date type follows the t1 logic: type 9 hides the chart icon, and missing bounds
        // are derived from the type and its settings.
        if (Objects.nonNull(mapForm.get("t2_date_type")) && !StringUtils.isEmpty(mapForm.get("t2_date_type").get(0))) {
            request.setT2DateType(Integer.parseInt(mapForm.get("t2_date_type").get(0)));

            if (request.getT2DateType().equals(9)) {
                request.setHideChartIcon(true);
            }

            if (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                DateRange dates;

                // The same three-way choice as for t1: a time unit is passed only when a delta is
                // present too.
                if (Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2DeltaParameter(), request.getT2TimeUnit(), request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getT2DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2DeltaParameter(), null, request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, null, null, request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                request.setT2DateStart(dates.getStartDate());
                request.setT2DateEnd(dates.getEndDate());
            }
        } else {
            // Without a t2 date type the type defaults to THIS_MONTH and the t2 bounds stay as set
            // above.
            request.setT2DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // t2 ranges use the same start/end slash format and whole-day padding as t1 ranges.
        if (Objects.nonNull(mapForm.get("t2_date_ranges[]")) && !StringUtils.isEmpty(mapForm.get("t2_date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("t2_date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("t2_date_ranges[]").get(i).split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("t2_date_ranges[]").get(i).split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT2DateRanges(dateRangeList);
        }

        // The t3 window repeats the t1 and t2 rules under its own t3_ keys.
        if (Objects.nonNull(mapForm.get("t3_start_type")) && !StringUtils.isEmpty(mapForm.get("t3_start_type").get(0))) {
            request.setT3StartType(Integer.parseInt(mapForm.get("t3_start_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t3_end_type")) && !StringUtils.isEmpty(mapForm.get("t3_end_type").get(0))) {
            request.setT3EndType(Integer.parseInt(mapForm.get("t3_end_type").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t3_start_delta")) && !StringUtils.isEmpty(mapForm.get("t3_start_delta").get(0))) {
            request.setT3StartDelta(Integer.parseInt(mapForm.get("t3_start_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t3_end_delta")) && !StringUtils.isEmpty(mapForm.get("t3_end_delta").get(0))) {
            request.setT3EndDelta(Integer.parseInt(mapForm.get("t3_end_delta").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t3_start_unit")) && !StringUtils.isEmpty(mapForm.get("t3_start_unit").get(0))) {
            request.setT3StartUnit(Integer.parseInt(mapForm.get("t3_start_unit").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t3_end_unit")) && !StringUtils.isEmpty(mapForm.get("t3_end_unit").get(0))) {
            request.setT3EndUnit(Integer.parseInt(mapForm.get("t3_end_unit").get(0)));
        }

        // Explicit t3 bounds work only as a pair, with bare dates padded to 00:00:00 and 23:59:59.
        if (Objects.nonNull(mapForm.get("t3_date_start")) && !StringUtils.isEmpty(mapForm.get("t3_date_start").get(0))
                && Objects.nonNull(mapForm.get("t3_date_end")) && !StringUtils.isEmpty(mapForm.get("t3_date_end").get(0))) {

            request.setT3DateStart(mapForm.get("t3_date_start").get(0));
            request.setT3DateEnd(mapForm.get("t3_date_end").get(0));
            if (request.getT3DateStart().split(" ").length < 2) {
                request.setT3DateStart(mapForm.get("t3_date_start").get(0).concat(" ").concat("00:00:00"));
            }

            if (request.getT3DateEnd().split(" ").length < 2) {
                request.setT3DateEnd(mapForm.get("t3_date_end").get(0).concat(" ").concat("23:59:59"));
            }
        } else {
            request.setT3DateStart(null);
            request.setT3DateEnd(null);
        }

        if (Objects.nonNull(mapForm.get("t3_delta_parameter")) && !StringUtils.isEmpty(mapForm.get("t3_delta_parameter").get(0))) {
            request.setT3DeltaParameter(Integer.parseInt(mapForm.get("t3_delta_parameter").get(0)));
        }

        if (Objects.nonNull(mapForm.get("t3_time_unit")) && !StringUtils.isEmpty(mapForm.get("t3_time_unit").get(0))) {
            request.setT3TimeUnit(Integer.parseInt(mapForm.get("t3_time_unit").get(0)));
        }

        // A t3 date type of 9 also hides the chart icon, and missing t3 bounds are derived just as
        // for the other windows.
        if (Objects.nonNull(mapForm.get("t3_date_type")) && !StringUtils.isEmpty(mapForm.get("t3_date_type").get(0))) {
            request.setT3DateType(Integer.parseInt(mapForm.get("t3_date_type").get(0)));

            if (request.getT3DateType().equals(9)) {
                request.setHideChartIcon(true);
            }

            if (Objects.isNull(request.getT3DateStart()) && Objects.isNull(request.getT3DateEnd())) {
                DateRange dates;

                if (Objects.nonNull(request.getT3TimeUnit()) && Objects.nonNull(request.getT3DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT3DateType(), null, null, request.getT3DeltaParameter(), request.getT3TimeUnit(), request.getT3StartType(), request.getT3EndType(), request.getT3StartDelta(), request.getT3EndDelta(), request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getT3DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT3DateType(), null, null, request.getT3DeltaParameter(), null, request.getT3StartType(), request.getT3EndType(), request.getT3StartDelta(), request.getT3EndDelta(), request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT3DateType(), null, null, null, null, request.getT3StartType(), request.getT3EndType(), request.getT3StartDelta(), request.getT3EndDelta(), request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                request.setT3DateStart(dates.getStartDate());
                request.setT3DateEnd(dates.getEndDate());
            }
        } else {
            // Without a t3 date type only the THIS_MONTH default is stored; no t3 bounds are
            // computed.
            request.setT3DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // t3 ranges use the start/end slash format with whole-day padding.
        if (Objects.nonNull(mapForm.get("t3_date_ranges[]")) && !StringUtils.isEmpty(mapForm.get("t3_date_ranges[]").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("t3_date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("t3_date_ranges[]").get(i).split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("t3_date_ranges[]").get(i).split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT3DateRanges(dateRangeList);
        }

        // Every "--", ";" and "'" is removed from the search text before it is stored, so
        // "ab'c;d--e" becomes "abcde".
        if (Objects.nonNull(mapForm.get("find")) && !StringUtils.isEmpty(mapForm.get("find").get(0))) {
            request.setSearchText(mapForm.get("find").get(0).replace("--", "").replace(";", "").replace("'", ""));
        }

        // Only the first ordering entry, order[0], is read. The column is a numeric index, and the
        // direction text is stored exactly as sent.
        if (Objects.nonNull(mapForm.get("order[0][column]")) && !StringUtils.isEmpty(mapForm.get("order[0][column]").get(0))) {
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));
        }

        if (Objects.nonNull(mapForm.get("order[0][dir]")) && !StringUtils.isEmpty(mapForm.get("order[0][dir]").get(0))) {
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));
        }

        // start defaults to 0 and length to Integer.MAX_VALUE, so a request without paging asks
        // for every row from the beginning. The page and per_page logic in the second pass can
        // still replace both.
        if (Objects.nonNull(mapForm.get("start")) && !StringUtils.isEmpty(mapForm.get("start").get(0))) {
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        } else {
            request.setStart(0);
        }

        if (Objects.nonNull(mapForm.get("length")) && !StringUtils.isEmpty(mapForm.get("length").get(0))) {
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        } else {
            request.setLength(Integer.MAX_VALUE);
        }

        if (Objects.nonNull(mapForm.get("favourite_report_id")) && !StringUtils.isEmpty(mapForm.get("favourite_report_id").get(0))) {
            request.setFavouriteReportId(Integer.parseInt(mapForm.get("favourite_report_id").get(0)));
        }

        // isLoggedIn is true only for "1" and false for any other non-empty value. If the key is
        // absent, the field is left unset.
        if (Objects.nonNull(mapForm.get("logged_in")) && !StringUtils.isEmpty(mapForm.get("logged_in").get(0))) {
            request.setIsLoggedIn(mapForm.get("logged_in").get(0).equals("1"));
        }

        // Hunt ids are parsed as integers, with the same unhandled NumberFormatException on bad
        // input as the other id lists.
        if (Objects.nonNull(mapForm.get("hunt[]")) && !StringUtils.isEmpty(mapForm.get("hunt[]").get(0))) {
            List<Integer> huntList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("hunt[]").size(); i++) {
                huntList.add(Integer.parseInt(mapForm.get("hunt[]").get(i)));
            }
            request.setHunts(huntList);
        }

        // Recipient ids fill sendUsers. The export block near the end reads the plain user2send
        // key again for its own recipient list.
        if (Objects.nonNull(mapForm.get("user2send[]")) && !StringUtils.isEmpty(mapForm.get("user2send[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user2send[]").get(i)));
            }
            request.setSendUsers(userIdList);
        }

        // In this pass only "*" becomes "%" for notes. The comma-list pass below also maps "?" to
        // "_".
        if (Objects.nonNull(mapForm.get("user_notes[]")) && !StringUtils.isEmpty(mapForm.get("user_notes[]").get(0))) {
            List<String> notes = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user_notes[]").size(); i++) {
                notes.add(mapForm.get("user_notes[]").get(i).replace("*", "%"));
            }
            request.setNotes(notes);
        }

        // These numeric action settings wrap a NumberFormatException in a BadRequestException with
        // Invalid_parameter_set. The plain parseInt calls earlier in the method do not do this.
        if (Objects.nonNull(mapForm.get("username_type")) && !StringUtils.isEmpty(mapForm.getFirst("username_type"))) {
            try {
                request.setUsernameType(Integer.parseInt(mapForm.get("username_type").get(0)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        if (Objects.nonNull(mapForm.get("create_pw")) && !StringUtils.isEmpty(mapForm.getFirst("create_pw"))) {
            try {
                request.setCreatePw(Integer.parseInt(mapForm.get("create_pw").get(0)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        if (Objects.nonNull(mapForm.get("add2tasks")) && !StringUtils.isEmpty(mapForm.getFirst("add2tasks"))) {
            try {
                request.setAdd2task(Integer.parseInt(mapForm.get("add2tasks").get(0)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        // The task name is stored as sent, without trimming.
        if (Objects.nonNull(mapForm.get("task_name")) && !StringUtils.isEmpty(mapForm.getFirst("task_name"))) {
            request.setTaskName(mapForm.get("task_name").get(0));
        }

        if (Objects.nonNull(mapForm.get("profile_id2set")) && !StringUtils.isEmpty(mapForm.getFirst("profile_id2set"))) {
            try {
                request.setProfileId2Set(Integer.parseInt(mapForm.get("profile_id2set").get(0)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        if (Objects.nonNull(mapForm.get("send_notification")) && !StringUtils.isEmpty(mapForm.getFirst("send_notification"))) {
            try {
                request.setSendNotification(Integer.parseInt(mapForm.get("send_notification").get(0)));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        // page_id from the form is kept as requestPageId. It is separate from the pageId resolved
        // from the servlet request at the top.
        if (Objects.nonNull(mapForm.get("page_id")) && !StringUtils.isEmpty(mapForm.get("page_id").get(0))) {
            request.setRequestPageId(mapForm.get("page_id").get(0));
        }

        // Single-valued parameters holding comma separated lists
        if (Objects.nonNull(mapForm.getFirst("user_name")) && org.springframework.util.StringUtils.hasLength(mapForm.getFirst("user_name"))) {
            // The first value is cut at commas, and each piece then goes through the same space
            // and semicolon splitting, so "ann bob,cy" yields [ann, bob, cy]. This list replaces
            // any userName set from user_name[].
            String splittedUserNameList[] = mapForm.getFirst("user_name").split(",");
            // Split the list using commas, spaces, or semicolons as separators
            List<String> username = new ArrayList<>();
            for (String x : splittedUserNameList) {
                x = x.replaceAll("( +)", " ").trim();
                String[] username1 = x.split("[\\s,;]+");
                if (username1.length != 0) {
                    username.addAll(Arrays.stream(username1).distinct().collect(Collectors.toList()));
                } else {
                    username.add(x);
                }
            }
            request.setUserName(username);
        }
        // Record numbers in one comma list are split the same way and replace any recordNo set
        // from record_number[].
        if (Objects.nonNull(mapForm.getFirst("record_number")) && org.springframework.util.StringUtils.hasLength(mapForm.getFirst("record_number"))) {
            String splittedRecordNumberList[] = mapForm.getFirst("record_number").split(",");
            // Split the list using commas, spaces, or semicolons as separators
            List<String> nums = new ArrayList<>();
            for (String x : splittedRecordNumberList) {
                x = x.replaceAll("( +)", " ").trim();
                String[] num = x.split("[\\s,;]+");
                if (num.length != 0) {
                    nums.addAll(Arrays.stream(num).distinct().collect(Collectors.toList()));
                } else {
                    nums.add(x);
                }
            }
            request.setRecordNo(nums);
        }
        // Titles in one comma list are cut at commas, then split as in the first pass, and replace
        // any earlier title list.
        if (Objects.nonNull(mapForm.getFirst("title")) && !StringUtils.isEmpty(mapForm.getFirst("title"))) {
            String splittedTitleList[] = mapForm.getFirst("title").split(",");
            // Split the list using commas, spaces, or semicolons as separators
            List<String> titles = new ArrayList<>();
            for (String x : splittedTitleList) {
                x = x.replaceAll("( +)", " ").trim();
                String[] title = x.split("[\\s,;]+");
                if (title.length != 0) {
                    titles.addAll(Arrays.stream(title).distinct().collect(Collectors.toList()));
                } else {
                    titles.add(x);
                }
            }
            request.setTitle(titles);
        }
        if (Objects.nonNull(mapForm.getFirst("email")) && !StringUtils.isEmpty(mapForm.getFirst("email"))) {
            // Emails are cut at commas only, with no trimming, so a space after a comma stays at
            // the start of the next entry.
            String splittedEmailList[] = mapForm.getFirst("email").split(",");
            List<String> emailList = new ArrayList<>(Arrays.asList(splittedEmailList));
            request.setEmails(emailList);
        }

        if (Objects.nonNull(mapForm.getFirst("extension")) && !StringUtils.isEmpty(mapForm.getFirst("extension"))) {
            // Extensions are cut at commas, then split like names. The result replaces any list
            // built from extension[].
            String splittedExtensionList[] = mapForm.getFirst("extension").split(",");
            List<String> extensions = new ArrayList<>();
            for (String extension : splittedExtensionList) {
                extension = extension.replaceAll("( +)", " ").trim();
                String[] ex = extension.split("[\\s,;]+");
                if (ex.length != 0) {
                    extensions.addAll(Arrays.stream(ex).distinct().toList());
                } else {
                    extensions.add(extension);
                }
            }
            request.setExtensions(extensions);
        }

        if (Objects.nonNull(mapForm.getFirst("full_number")) && !StringUtils.isEmpty(mapForm.getFirst("full_number"))) {
            // Full numbers are cut at commas and kept otherwise unchanged.
            String splittedFullNumberList[] = mapForm.getFirst("full_number").split(",");
            List<String> fullNumberList = new ArrayList<>(Arrays.asList(splittedFullNumberList));
            request.setTelNumbers(fullNumberList);
        }
        if (Objects.nonNull(mapForm.getFirst("profile_id")) && !StringUtils.isEmpty(mapForm.getFirst("profile_id"))) {
            // Comma separated profile ids are parsed as they are, so a piece with a space, such as
            // " 5", makes Integer.parseInt throw NumberFormatException.
            String splittedProfileIdList[] = mapForm.getFirst("profile_id").split(",");
            List<Integer> profileList = new ArrayList<>();
            Arrays.stream(splittedProfileIdList).toList().forEach(profile -> {
                profileList.add(Integer.parseInt(profile));
            });
            request.setProfileIds(profileList);
        }
        // This comma list and the single check below both read default_boss_id: "7" fills bossIds
        // with [7] and bossId with 7, while "7,9" fills only bossIds with [7, 9].
        if (Objects.nonNull(mapForm.getFirst("default_boss_id")) && !StringUtils.isEmpty(mapForm.getFirst("default_boss_id"))) {
            String splittedBossIdList[] = mapForm.getFirst("default_boss_id").split(",");
            List<Integer> bossIdList = new ArrayList<>();
            Arrays.stream(splittedBossIdList).toList().forEach(boss -> {
                bossIdList.add(Integer.parseInt(boss));
            });
            request.setBossIds(bossIdList);
        }

        // The same "1"-only rule as the first pass, read through getFirst on the same key.
        if (Objects.nonNull(mapForm.getFirst("invalid_range")) && !StringUtils.isEmpty(mapForm.getFirst("invalid_range")) && mapForm.getFirst("invalid_range").equals("1")) {
            request.setIsInvalidRange(mapForm.getFirst("invalid_range").equals("1"));
        }

        if (Objects.nonNull(mapForm.getFirst("company")) && !StringUtils.isEmpty(mapForm.getFirst("company"))) {
            // Company ids from one comma list, such as "3,8" giving [3, 8], replace any list built
            // from company[].
            String splittedCompanyList[] = mapForm.getFirst("company").split(",");
            List<Integer> companyIdList = new ArrayList<>();
            for (int i = 0; i < splittedCompanyList.length; i++) {
                companyIdList.add(Integer.parseInt(splittedCompanyList[i]));
            }
            request.setCompanies(companyIdList);

        }
        if (Objects.nonNull(mapForm.getFirst("company_src")) && !StringUtils.isEmpty(mapForm.getFirst("company_src"))) {
            // Each comma piece of company_src gets the "*" to "%" and "?" to "_" translation.
            String splittedCompanySrcList[] = mapForm.getFirst("company_src").split(",");
            List<String> companySrc = new ArrayList<>();
            for (String source : splittedCompanySrcList) {
                companySrc.add(source.replace("*", "%").replace("?", "_"));
            }
            request.setCompanySrc(companySrc);
        }
        if (Objects.nonNull(mapForm.getFirst("site")) && !StringUtils.isEmpty(mapForm.getFirst("site"))) {
            // Site ids from a comma list replace the site[] result.
            String splittedSiteList[] = mapForm.getFirst("site").split(",");
            List<Integer> siteIdList = new ArrayList<>();
            for (int i = 0; i < splittedSiteList.length; i++) {
                siteIdList.add(Integer.parseInt(splittedSiteList[i]));
            }
            request.setSites(siteIdList);
        }

        if (Objects.nonNull(mapForm.getFirst("site_src")) && !StringUtils.isEmpty(mapForm.getFirst("site_src"))) {
            // Site patterns are cut at commas and translated to LIKE wildcards.
            String splittedSiteSrcList[] = mapForm.getFirst("site_src").split(",");
            List<String> siteSrc = new ArrayList<>();
            for (String source : splittedSiteSrcList) {
                siteSrc.add(source.replace("*", "%").replace("?", "_"));
            }
            request.setSiteSrc(siteSrc);
        }
        if (Objects.nonNull(mapForm.getFirst("department")) && !StringUtils.isEmpty(mapForm.getFirst("department"))) {
            // Department ids from a comma list replace the department[] result.
            String splittedDepartmentList[] = mapForm.getFirst("department").split(",");
            List<Integer> departmentIdList = new ArrayList<>();
            for (int i = 0; i < splittedDepartmentList.length; i++) {
                departmentIdList.add(Integer.parseInt(splittedDepartmentList[i]));
            }
            request.setDepartments(departmentIdList);
        }
        if (Objects.nonNull(mapForm.getFirst("department_src")) && !StringUtils.isEmpty(mapForm.getFirst("department_src"))) {
            // Department patterns are cut at commas and translated to LIKE wildcards.
            String splittedDepartmentSrcList[] = mapForm.getFirst("department_src").split(",");
            List<String> departmentSrc = new ArrayList<>();
            for (String source : splittedDepartmentSrcList) {
                departmentSrc.add(source.replace("*", "%").replace("?", "_"));
            }
            request.setDepartmentSrc(departmentSrc);
        }
        if (Objects.nonNull(mapForm.getFirst("user")) && !StringUtils.isEmpty(mapForm.getFirst("user"))) {
            // User ids from a comma list replace the user[] result.
            String splittedUserList[] = mapForm.getFirst("user").split(",");
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < splittedUserList.length; i++) {
                userIdList.add(Integer.parseInt(splittedUserList[i]));
            }
            request.setUsers(userIdList);
        }
        if (Objects.nonNull(mapForm.getFirst("user_src")) && !StringUtils.isEmpty(mapForm.getFirst("user_src"))) {
            // User patterns are cut at commas and translated to LIKE wildcards.
            String splittedUserSrcList[] = mapForm.getFirst("user_src").split(",");
            List<String> userSrc = new ArrayList<>();
            for (String source : splittedUserSrcList) {
                userSrc.add(source.replace("*", "%").replace("?", "_"));
            }
            request.setUserSrc(userSrc);
        }
        if (Objects.nonNull(mapForm.getFirst("user_type")) && !StringUtils.isEmpty(mapForm.getFirst("user_type"))) {
            // User types from a comma list replace the user_type[] result.
            String splittedUserTypeList[] = mapForm.getFirst("user_type").split(",");
            List<Integer> userIdList = new ArrayList<>();
            for (String userType : splittedUserTypeList) {
                userIdList.add(Integer.parseInt(userType));
            }
            request.setUserType(userIdList);
        }
        // This is the same key and rule as the earlier single boss id check, so it sets the same
        // bossId again, or raises the same BadRequestException.
        if (Objects.nonNull(mapForm.getFirst("default_boss_id")) && !StringUtils.isEmpty(mapForm.getFirst("default_boss_id")) && !mapForm.getFirst("default_boss_id").contains(",")) {
            try {
                request.setBossId(Integer.parseInt(mapForm.getFirst("default_boss_id")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }
        if (Objects.nonNull(mapForm.getFirst("sync")) && !StringUtils.isEmpty(mapForm.getFirst("sync"))) {
            // Sync sources are cut at commas and stored as strings.
            String splittedSyncList[] = mapForm.getFirst("sync").split(",");
            request.setSources(new ArrayList<>(Arrays.asList(splittedSyncList)));
        }

        // This pass reads the same t1_ keys as the earlier block, so these assignments repeat the
        // earlier values and are the ones the returned request keeps.
        if (Objects.nonNull(mapForm.getFirst("t1_start_type")) && !StringUtils.isEmpty(mapForm.getFirst("t1_start_type"))) {
            request.setT1StartType(Integer.parseInt(mapForm.getFirst("t1_start_type")));
        }

        if (Objects.nonNull(mapForm.getFirst("t1_end_type")) && !StringUtils.isEmpty(mapForm.getFirst("t1_end_type"))) {
            request.setT1EndType(Integer.parseInt(mapForm.getFirst("t1_end_type")));
        }

        if (Objects.nonNull(mapForm.getFirst("t1_start_delta")) && !StringUtils.isEmpty(mapForm.getFirst("t1_start_delta"))) {
            request.setT1StartDelta(Integer.parseInt(mapForm.getFirst("t1_start_delta")));
        }

        if (Objects.nonNull(mapForm.getFirst("t1_end_delta")) && !StringUtils.isEmpty(mapForm.getFirst("t1_end_delta"))) {
            request.setT1EndDelta(Integer.parseInt(mapForm.getFirst("t1_end_delta")));
        }

        if (Objects.nonNull(mapForm.getFirst("t1_start_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t1_start_unit"))) {
            request.setT1StartUnit(Integer.parseInt(mapForm.getFirst("t1_start_unit")));
        }

        if (Objects.nonNull(mapForm.getFirst("t1_end_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t1_end_unit"))) {
            request.setT1EndUnit(Integer.parseInt(mapForm.getFirst("t1_end_unit")));
        }

        // Because the keys match the earlier block, both bounds are reset to null here whenever no
        // explicit pair was sent. The date type block below then derives them again.
        if (Objects.nonNull(mapForm.getFirst("t1_date_start")) && !StringUtils.isEmpty(mapForm.getFirst("t1_date_start"))
                && Objects.nonNull(mapForm.getFirst("t1_date_end")) && !StringUtils.isEmpty(mapForm.getFirst("t1_date_end"))) {

            request.setT1DateStart(mapForm.getFirst("t1_date_start"));
            request.setT1DateEnd(mapForm.getFirst("t1_date_end"));

            if (request.getT1DateStart().split(" ").length < 2) {
                request.setT1DateStart(mapForm.getFirst("t1_date_start").concat(" ").concat("00:00:00"));
            }

            if (request.getT1DateEnd().split(" ").length < 2) {
                request.setT1DateEnd(mapForm.getFirst("t1_date_end").concat(" ").concat("23:59:59"));
            }
        } else {
            request.setT1DateStart(null);
            request.setT1DateEnd(null);
        }

        if (Objects.nonNull(mapForm.getFirst("t1_delta_parameter")) && !StringUtils.isEmpty(mapForm.getFirst("t1_delta_parameter"))) {
            request.setT1DeltaParameter(Integer.parseInt(mapForm.getFirst("t1_delta_parameter")));
        }

        if (Objects.nonNull(mapForm.getFirst("t1_time_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t1_time_unit"))) {
            request.setT1TimeUnit(Integer.parseInt(mapForm.getFirst("t1_time_unit")));
        }

        // This pass repeats the derivation without the type 9 check. hideChartIcon therefore keeps
        // whatever the first pass set.
        if (Objects.nonNull(mapForm.getFirst("t1_date_type")) && !StringUtils.isEmpty(mapForm.getFirst("t1_date_type"))) {
            request.setT1DateType(Integer.parseInt(mapForm.getFirst("t1_date_type")));

            if (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                DateRange dates;

                if (Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1DeltaParameter(), request.getT1TimeUnit(), request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getT1DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, request.getT1DeltaParameter(), null, request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null, null, null, request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                request.setT1DateStart(dates.getStartDate());
                request.setT1DateEnd(dates.getEndDate());
            }
        } else {
            // Without a t1 date type the type is THIS_MONTH again, and the bounds stay as reset
            // above.
            request.setT1DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // One value can hold several start/end pairs separated by commas. "A/B,C/D" gives two
        // ranges, A to B and C to D, each padded to whole days, and replaces the t1 ranges list.
        if (Objects.nonNull(mapForm.getFirst("t1_date_ranges")) && !StringUtils.isEmpty(mapForm.getFirst("t1_date_ranges"))) {
            String[] dateRanges = mapForm.getFirst("t1_date_ranges").split(",");
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < dateRanges.length; i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT1DateRanges(dateRangeList);
        }

        // The t2 values are read again from the same keys and follow the same ordering: parameters
        // first, then explicit bounds, then the date type.
        if (Objects.nonNull(mapForm.getFirst("t2_start_type")) && !StringUtils.isEmpty(mapForm.getFirst("t2_start_type"))) {
            request.setT2StartType(Integer.parseInt(mapForm.getFirst("t2_start_type")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_end_type")) && !StringUtils.isEmpty(mapForm.getFirst("t2_end_type"))) {
            request.setT2EndType(Integer.parseInt(mapForm.getFirst("t2_end_type")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_start_delta")) && !StringUtils.isEmpty(mapForm.getFirst("t2_start_delta"))) {
            request.setT2StartDelta(Integer.parseInt(mapForm.getFirst("t2_start_delta")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_end_delta")) && !StringUtils.isEmpty(mapForm.getFirst("t2_end_delta"))) {
            request.setT2EndDelta(Integer.parseInt(mapForm.getFirst("t2_end_delta")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_start_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t2_start_unit"))) {
            request.setT2StartUnit(Integer.parseInt(mapForm.getFirst("t2_start_unit")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_end_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t2_end_unit"))) {
            request.setT2EndUnit(Integer.parseInt(mapForm.getFirst("t2_end_unit")));
        }

        // If no explicit t2 pair was sent, both bounds are cleared here and the date type block
        // below recomputes them.
        if (Objects.nonNull(mapForm.getFirst("t2_date_start")) && !StringUtils.isEmpty(mapForm.getFirst("t2_date_start"))
                && Objects.nonNull(mapForm.getFirst("t2_date_end")) && !StringUtils.isEmpty(mapForm.getFirst("t2_date_end"))) {

            request.setT2DateStart(mapForm.getFirst("t2_date_start"));
            request.setT2DateEnd(mapForm.getFirst("t2_date_end"));
            if (request.getT2DateStart().split(" ").length < 2) {
                request.setT2DateStart(mapForm.getFirst("t2_date_start").concat(" ").concat("00:00:00"));
            }

            if (request.getT2DateEnd().split(" ").length < 2) {
                request.setT2DateEnd(mapForm.getFirst("t2_date_end").concat(" ").concat("23:59:59"));
            }
        } else {
            request.setT2DateStart(null);
            request.setT2DateEnd(null);
        }

        if (Objects.nonNull(mapForm.getFirst("t2_delta_parameter")) && !StringUtils.isEmpty(mapForm.getFirst("t2_delta_parameter"))) {
            request.setT2DeltaParameter(Integer.parseInt(mapForm.getFirst("t2_delta_parameter")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_time_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t2_time_unit"))) {
            request.setT2TimeUnit(Integer.parseInt(mapForm.getFirst("t2_time_unit")));
        }

        if (Objects.nonNull(mapForm.getFirst("t2_date_type")) && !StringUtils.isEmpty(mapForm.getFirst("t2_date_type"))) {
            request.setT2DateType(Integer.parseInt(mapForm.getFirst("t2_date_type")));
            if (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                DateRange dates;
                // A time unit is passed only together with a delta, as in every window.
                if (Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2DeltaParameter(), request.getT2TimeUnit(), request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getT2DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, request.getT2DeltaParameter(), null, request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(), null, null, null, null, request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                request.setT2DateStart(dates.getStartDate());
                request.setT2DateEnd(dates.getEndDate());
            }
        } else {
            request.setT2DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // Comma separated t2 ranges follow the same format and padding as t1 ranges.
        if (Objects.nonNull(mapForm.getFirst("t2_date_ranges")) && !StringUtils.isEmpty(mapForm.getFirst("t2_date_ranges"))) {
            String[] dateRanges = mapForm.getFirst("t2_date_ranges").split(",");
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < dateRanges.length; i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT2DateRanges(dateRangeList);
        }

        // The t3 values are read again from the same keys, and the t3 window is then rebuilt in
        // the same order.
        if (Objects.nonNull(mapForm.getFirst("t3_start_type")) && !StringUtils.isEmpty(mapForm.getFirst("t3_start_type"))) {
            request.setT3StartType(Integer.parseInt(mapForm.getFirst("t3_start_type")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_end_type")) && !StringUtils.isEmpty(mapForm.getFirst("t3_end_type"))) {
            request.setT3EndType(Integer.parseInt(mapForm.getFirst("t3_end_type")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_start_delta")) && !StringUtils.isEmpty(mapForm.getFirst("t3_start_delta"))) {
            request.setT3StartDelta(Integer.parseInt(mapForm.getFirst("t3_start_delta")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_end_delta")) && !StringUtils.isEmpty(mapForm.getFirst("t3_end_delta"))) {
            request.setT3EndDelta(Integer.parseInt(mapForm.getFirst("t3_end_delta")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_start_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t3_start_unit"))) {
            request.setT3StartUnit(Integer.parseInt(mapForm.getFirst("t3_start_unit")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_end_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t3_end_unit"))) {
            request.setT3EndUnit(Integer.parseInt(mapForm.getFirst("t3_end_unit")));
        }

        // If no explicit t3 pair was sent, both bounds are cleared, and the block below derives
        // them when a t3 date type exists.
        if (Objects.nonNull(mapForm.getFirst("t3_date_start")) && !StringUtils.isEmpty(mapForm.getFirst("t3_date_start"))
                && Objects.nonNull(mapForm.getFirst("t3_date_end")) && !StringUtils.isEmpty(mapForm.getFirst("t3_date_end"))) {

            request.setT3DateStart(mapForm.getFirst("t3_date_start"));
            request.setT3DateEnd(mapForm.getFirst("t3_date_end"));
            if (request.getT3DateStart().split(" ").length < 2) {
                request.setT3DateStart(mapForm.getFirst("t3_date_start").concat(" ").concat("00:00:00"));
            }

            if (request.getT3DateEnd().split(" ").length < 2) {
                request.setT3DateEnd(mapForm.getFirst("t3_date_end").concat(" ").concat("23:59:59"));
            }
        } else {
            request.setT3DateStart(null);
            request.setT3DateEnd(null);
        }

        if (Objects.nonNull(mapForm.getFirst("t3_delta_parameter")) && !StringUtils.isEmpty(mapForm.getFirst("t3_delta_parameter"))) {
            request.setT3DeltaParameter(Integer.parseInt(mapForm.getFirst("t3_delta_parameter")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_time_unit")) && !StringUtils.isEmpty(mapForm.getFirst("t3_time_unit"))) {
            request.setT3TimeUnit(Integer.parseInt(mapForm.getFirst("t3_time_unit")));
        }

        if (Objects.nonNull(mapForm.getFirst("t3_date_type")) && !StringUtils.isEmpty(mapForm.getFirst("t3_date_type"))) {
            request.setT3DateType(Integer.parseInt(mapForm.getFirst("t3_date_type")));
            if (Objects.isNull(request.getT3DateStart()) && Objects.isNull(request.getT3DateEnd())) {
                DateRange dates;
                if (Objects.nonNull(request.getT3TimeUnit()) && Objects.nonNull(request.getT3DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT3DateType(), null, null, request.getT3DeltaParameter(), request.getT3TimeUnit(), request.getT3StartType(), request.getT3EndType(), request.getT3StartDelta(), request.getT3EndDelta(), request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else if (Objects.nonNull(request.getT3DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT3DateType(), null, null, request.getT3DeltaParameter(), null, request.getT3StartType(), request.getT3EndType(), request.getT3StartDelta(), request.getT3EndDelta(), request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT3DateType(), null, null, null, null, request.getT3StartType(), request.getT3EndType(), request.getT3StartDelta(), request.getT3EndDelta(), request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }

                request.setT3DateStart(dates.getStartDate());
                request.setT3DateEnd(dates.getEndDate());
            }
        } else {
            request.setT3DateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // Comma separated t3 ranges replace the t3 ranges list.
        if (Objects.nonNull(mapForm.getFirst("t3_date_ranges")) && !StringUtils.isEmpty(mapForm.getFirst("t3_date_ranges"))) {
            String[] dateRanges = mapForm.getFirst("t3_date_ranges").split(",");
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < dateRanges.length; i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setT3DateRanges(dateRangeList);
        }

        // The same key as the first pass, with the same removal of "--", ";" and "'".
        if (Objects.nonNull(mapForm.getFirst("find")) && !StringUtils.isEmpty(mapForm.getFirst("find"))) {
            request.setSearchText(mapForm.getFirst("find").replace("--", "").replace(";", "").replace("'", ""));
        }

        // A leading "-" requests descending order
        if (Objects.nonNull(mapForm.getFirst("sort")) && !StringUtils.isEmpty(mapForm.getFirst("sort"))) {
            // "-name" orders by name descending and "name" ascending. The column is stored by
            // name, apart from the numeric index taken from order[0][column].
            if (mapForm.getFirst("sort").startsWith("-")) {
                request.setOrderColumnName(mapForm.getFirst("sort").replace("-", "").trim());
                request.setOrderSortKeyword("DESC");
            } else {
                request.setOrderColumnName(mapForm.getFirst("sort"));
                request.setOrderSortKeyword("ASC");
            }
        }

        // per_page sets both length and perPage. A value of 0 still writes 0 into length, while
        // perPage becomes Integer.MAX_VALUE together with the counts-only flag.
        if (Objects.nonNull(mapForm.getFirst("per_page")) && !StringUtils.isEmpty(mapForm.getFirst("per_page"))) {
            request.setLength(Integer.parseInt(mapForm.getFirst("per_page")));
            int perPage = Integer.parseInt(mapForm.getFirst("per_page"));
            if (perPage != 0) {
                request.setPerPage(perPage);
            } else {
                // A page size of 0 returns only counts and totals
                request.setPerPage(Integer.MAX_VALUE);
                request.setOnlyCountsAndTotals(true);
            }
        } else {
            // Without per_page, length keeps the first-pass value (the length key or
            // Integer.MAX_VALUE), and perPage becomes Integer.MAX_VALUE.
            request.setLength(Objects.isNull(request.getLength()) ? Integer.MAX_VALUE : request.getLength());
            request.setPerPage(Integer.MAX_VALUE);
        }

        if (Objects.nonNull(mapForm.getFirst("page")) && !StringUtils.isEmpty(mapForm.getFirst("page"))) {

            request.setPage(Integer.parseInt(mapForm.getFirst("page")));
        }

        // The offset is derived from page only when no start key was sent: start = (page - 1) *
        // per_page, with 20 rows assumed when per_page is absent. Page 3 with per_page 25 gives
        // 50, page 3 alone gives 40, and per_page 0 gives 0 for any page. Without page, start is 0
        // and page is 1.
        if (Objects.isNull(mapForm.get("start"))) {
            if (Objects.nonNull(mapForm.getFirst("page")) && !StringUtils.isEmpty(mapForm.getFirst("page"))) {
                if (Objects.nonNull(mapForm.getFirst("per_page")) && !StringUtils.isEmpty(mapForm.getFirst("per_page"))) {
                    request.setStart((Integer.parseInt(mapForm.getFirst("page")) - 1) * Integer.parseInt(mapForm.getFirst("per_page")));
                } else {
                    request.setStart((Integer.parseInt(mapForm.getFirst("page")) - 1) * 20);
                }
            } else {
                request.setStart(0);
                request.setPage(1);
            }
        }

        // The remaining single keys match the first pass and are parsed the same way, so these
        // writes only repeat its values.
        if (Objects.nonNull(mapForm.getFirst("favourite_report_id")) && !StringUtils.isEmpty(mapForm.getFirst("favourite_report_id"))) {
            request.setFavouriteReportId(Integer.parseInt(mapForm.getFirst("favourite_report_id")));
        }
        if (Objects.nonNull(mapForm.getFirst("logged_in")) && !StringUtils.isEmpty(mapForm.getFirst("logged_in"))) {
            request.setIsLoggedIn(mapForm.getFirst("logged_in").equals("1"));
        }
        if (Objects.nonNull(mapForm.getFirst("hunt")) && !StringUtils.isEmpty(mapForm.getFirst("hunt"))) {
            // Hunt ids from a comma list are parsed without trimming and replace the hunt[]
            // result.
            String splittedHuntList[] = mapForm.getFirst("hunt").split(",");
            List<Integer> huntList = new ArrayList<>();
            Arrays.stream(splittedHuntList).toList().forEach(huntId -> {
                huntList.add(Integer.parseInt(huntId));
            });
            request.setHunts(huntList);
        }
        if (Objects.nonNull(mapForm.getFirst("user2send")) && !StringUtils.isEmpty(mapForm.getFirst("user2send"))) {
            // Recipient ids from a comma list fill sendUsers. The export block reads the same
            // user2send value again and strips spaces there.
            String splittedUserIdList[] = mapForm.getFirst("user2send").split(",");
            List<Integer> userIdList = new ArrayList<>();
            Arrays.stream(splittedUserIdList).toList().forEach(userId -> {
                userIdList.add(Integer.parseInt(userId));
            });
            request.setSendUsers(userIdList);
        }
        if (Objects.nonNull(mapForm.getFirst("user_notes")) && !StringUtils.isEmpty(mapForm.getFirst("user_notes"))) {
            // Comma separated notes get both the "*" to "%" and "?" to "_" translation.
            String splittedNoteList[] = mapForm.getFirst("user_notes").split(",");
            List<String> noteSrc = new ArrayList<>();
            for (String source : splittedNoteList) {
                noteSrc.add(source.replace("*", "%").replace("?", "_"));
            }
            request.setNotes(noteSrc);
        }
        // Parse failures in these action settings become a BadRequestException with
        // Invalid_parameter_set, as in the first pass.
        if (Objects.nonNull(mapForm.getFirst("username_type")) && !StringUtils.isEmpty(mapForm.getFirst("username_type"))) {
            try {
                request.setUsernameType(Integer.parseInt(mapForm.getFirst("username_type")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }
        if (Objects.nonNull(mapForm.getFirst("create_pw")) && !StringUtils.isEmpty(mapForm.getFirst("create_pw"))) {
            try {
                request.setCreatePw(Integer.parseInt(mapForm.getFirst("create_pw")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }
        if (Objects.nonNull(mapForm.getFirst("add2tasks")) && !StringUtils.isEmpty(mapForm.getFirst("add2tasks"))) {
            try {
                request.setAdd2task(Integer.parseInt(mapForm.getFirst("add2tasks")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }
        if (Objects.nonNull(mapForm.getFirst("task_name")) && !StringUtils.isEmpty(mapForm.getFirst("task_name"))) {
            request.setTaskName(mapForm.getFirst("task_name"));
        }
        if (Objects.nonNull(mapForm.getFirst("profile_id2set")) && !StringUtils.isEmpty(mapForm.getFirst("profile_id2set"))) {
            try {
                request.setProfileId2Set(Integer.parseInt(mapForm.getFirst("profile_id2set")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }
        if (Objects.nonNull(mapForm.getFirst("send_notification")) && !StringUtils.isEmpty(mapForm.getFirst("send_notification"))) {
            try {
                request.setSendNotification(Integer.parseInt(mapForm.getFirst("send_notification")));
            } catch (NumberFormatException e) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));

            }
        }
        // The same page_id key as earlier, stored as requestPageId again.
        if (Objects.nonNull(mapForm.getFirst("page_id")) && !StringUtils.isEmpty(mapForm.getFirst("page_id"))) {
            request.setRequestPageId(mapForm.getFirst("page_id"));
        }
        // The same change_status rules as before: a t1 date type is required and only 1 to 5 are
        // accepted.
        if (Objects.nonNull(mapForm.getFirst("change_status")) && !StringUtils.isEmpty(mapForm.getFirst("change_status"))) {
            if (Objects.nonNull(mapForm.getFirst("t1_date_type")) && !StringUtils.isEmpty(mapForm.getFirst("t1_date_type"))) {
                try {
                    if ((Integer.parseInt(mapForm.getFirst("change_status")) < 1 || Integer.parseInt(mapForm.getFirst("change_status")) > 5)) {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                    request.setChangeStatus(Integer.parseInt(mapForm.getFirst("change_status")));

                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            } else {
                throw new BadRequestException(bundle.getString("Missing_last_update_date"));
            }
        }

        // date_ranges is read as a multi-valued key without brackets. Each value is one start/end
        // pair for the unsuffixed window's dateRanges.
        if (Objects.nonNull(mapForm.get("date_ranges")) && !StringUtils.isEmpty(mapForm.get("date_ranges").get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("date_ranges").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(mapForm.get("date_ranges").get(i).split("/")[0].trim().concat(" 00:00:00"));
                dateRange.setEndDate(mapForm.get("date_ranges").get(i).split("/")[1].trim().concat(" 23:59:59"));
                dateRangeList.add(dateRange);
            }
            request.setDateRanges(dateRangeList);
        }

        // The unsuffixed start/end type, delta and unit values feed the date_type derivation at
        // the end. They must be set before it runs.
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

        // The unsuffixed explicit bounds, like the numbered ones, are used only as a pair.
        if (Objects.nonNull(mapForm.get("date_start")) && !StringUtils.isEmpty(mapForm.get("date_start").get(0))
                && Objects.nonNull(mapForm.get("date_end")) && !StringUtils.isEmpty(mapForm.get("date_end").get(0))) {

            request.setDateStart(mapForm.get("date_start").get(0));
            request.setDateEnd(mapForm.get("date_end").get(0));

            // time_type selects how times are attached. "0" appends time_start and time_end to the
            // raw dates. "-2" uses time_start for the start and pads a bare end to 23:59:59. Any
            // other value pads both sides like the numbered windows.
            if (Objects.nonNull(mapForm.get("time_type")) && !StringUtils.isEmpty(mapForm.get("time_type").get(0))) {
                if (mapForm.get("time_type").get(0).equals("0")) {
                    // These branches read time_start, and for "0" time_end, without checking them,
                    // so those keys must be sent with such a time_type. The time is appended even
                    // if the date already holds a space.
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat(mapForm.get("time_start").get(0)));
                    request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat(mapForm.get("time_end").get(0)));
                } else if (mapForm.get("time_type").get(0).equals("-2")) {
                    if (request.getDateEnd().split(" ").length < 2) {
                        request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat("23:59:59"));
                    }
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat(mapForm.get("time_start").get(0)));
                } else {
                    if (request.getDateStart().split(" ").length < 2) {
                        request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat("00:00:00"));
                    }

                    if (request.getDateEnd().split(" ").length < 2) {
                        request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat("23:59:59"));
                    }
                }
            } else {
                // With no time_type, bare dates are padded to whole days, exactly as in the
                // numbered windows.
                if (request.getDateStart().split(" ").length < 2) {
                    request.setDateStart(mapForm.get("date_start").get(0).concat(" ").concat("00:00:00"));
                }

                if (request.getDateEnd().split(" ").length < 2) {
                    request.setDateEnd(mapForm.get("date_end").get(0).concat(" ").concat("23:59:59"));
                }
            }

        } else {
            // Missing either side clears both, so the date_type block can derive the window.
            request.setDateStart(null);
            request.setDateEnd(null);
        }

        // Delta and time unit are parsed here, after the bounds but before date_type, which reads
        // them.
        if (Objects.nonNull(mapForm.get("delta_parameter")) && !StringUtils.isEmpty(mapForm.get("delta_parameter").get(0))) {
            request.setDeltaParameter(Integer.parseInt(mapForm.get("delta_parameter").get(0)));
        }

        if (Objects.nonNull(mapForm.get("time_unit")) && !StringUtils.isEmpty(mapForm.get("time_unit").get(0))) {
            request.setTimeUnit(Integer.parseInt(mapForm.get("time_unit").get(0)));
        }

        // An export definition is built only when exportType has text. "excel" maps to
        // exportTypeValue 2, and any other type maps to 6.
        if (Objects.nonNull(mapForm.get("exportType")) && org.springframework.util.StringUtils.hasLength(mapForm.get("exportType").get(0))) {
            ExportDefinition exportDefinition = ExportDefinition.builder().exportType(mapForm.get("exportType").get(0)).exportTypeValue(mapForm.get("exportType").get(0).equals("excel") ? 2 : 6).build();
            // When user2send is also sent, its first value is split at commas, and each piece is
            // stripped and parsed, so " 4, 7" gives [4, 7]. A subject is then required, and its
            // absence raises Invalid_Request; the body stays optional.
            if (Objects.nonNull(mapForm.get("user2send")) && org.springframework.util.StringUtils.hasLength(mapForm.get("user2send").get(0))) {
                String[] splitUserIdList = String.valueOf(mapForm.get("user2send").get(0)).split(",");
                exportDefinition.setUsersToSend(new ArrayList<>(Arrays.stream(splitUserIdList).map(String::strip).map(Integer::parseInt).toList()));
                if (Objects.nonNull(mapForm.get("emailSubject")) && org.springframework.util.StringUtils.hasLength(mapForm.get("emailSubject").get(0))) {
                    exportDefinition.setSubject(mapForm.get("emailSubject").get(0).trim());
                } else {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }
                if (Objects.nonNull(mapForm.get("body")) && org.springframework.util.StringUtils.hasLength(mapForm.get("body").get(0))) {
                    exportDefinition.setBody(mapForm.get("body").get(0));
                }
            }
            // Without user2send the definition carries only the export type and its value.
            request.setExportDefinition(exportDefinition);
        }

        // The unsuffixed window follows the numbered windows: bounds are derived only when no
        // explicit pair was set, and a missing type falls back to THIS_MONTH.
        if (Objects.nonNull(mapForm.get("date_type")) && !StringUtils.isEmpty(mapForm.get("date_type").get(0))) {
            request.setDateType(Integer.parseInt(mapForm.get("date_type").get(0)));

            if (Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd())) {
                DateRange dates;

                // The same branch rule as the numbered windows: the time unit is passed only when
                // the delta is present too.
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

                request.setDateStart(dates.getStartDate());
                request.setDateEnd(dates.getEndDate());
            }
        } else {
            request.setDateType(DateTypeEnums.THIS_MONTH.getValue());
        }

        // showDetail is always assigned. It is true only when the first show_details value is
        // exactly "1", and false otherwise, including when the key is missing.
        request.setShowDetail(Objects.nonNull(mapForm.get("show_details")) && org.springframework.util.StringUtils.hasLength(mapForm.getFirst("show_details")) && Objects.equals(mapForm.getFirst("show_details"), "1"));
        return request;
    }
    /**
     * Returns the servlet request that Spring bound to the current thread.
     * currentRequestAttributes throws IllegalStateException when no request is bound, and the cast
     * expects servlet-based request attributes.
     */
    private HttpServletRequest getHttpRequestObject() {
        ServletRequestAttributes attr = (ServletRequestAttributes)
                RequestContextHolder.currentRequestAttributes();
        return attr.getRequest();
    }
}
