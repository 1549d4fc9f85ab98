/*
 * Turns the flat form parameters of a call-transfer report request into a populated
 * CallTransferReportRequest; the parameters arrive as a multi-value map from string keys to lists
 * of strings. One pass reads the keys in turn. A key counts as present only when its list exists
 * and its first value is non-empty. Numeric keys go through Integer.parseInt, so non-numeric text
 * ends the call with NumberFormatException, and absent keys either stay unset or take a fixed
 * default. Several blocks read fields set by earlier ones: dates, time unit and delta feed the
 * date-type range, the start date feeds the start-time rewrite, and the internal-calls flag feeds
 * phone-number validation, so their order matters.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.enums.TransferType;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.CauseCodeExpect;
import com.evberex.communicationsuite.models.reports.CdrFields;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

/**
 * Registered as a Spring component so the mapper can be injected where report forms are handled;
 * it has no instance fields, and all state lives in the request object built inside each call.
 */
@Component
public class CallTransferMapper implements Mapper<CallTransferReportRequest, MultiValueMap<String, String>>, LoggerSupport {

    /**
     * Builds a new request on every call and only reads the form. Scalar fields take the first
     * value of their key, so start=10&start=20 gives 10. List fields take every value of their
     * key, and only the first value decides whether the key counts as present. A list such as ["",
     * "5"] is therefore skipped entirely, while ["5", ""] reaches parseInt("") and throws
     * NumberFormatException.
     */
    @Override
    public CallTransferReportRequest map(MultiValueMap<String, String> form) {
        
        // The single object every block below fills; later blocks read values back through its
        // getters, which is why the order of the blocks cannot be shuffled freely.
        CallTransferReportRequest callTransferRequest = new CallTransferReportRequest();
        
        // Localized messages; the only place they are read is the error text for an invalid phone
        // number further down.
        ResourceBundle bundle = null;
        
        // When a context exists, its user must be non-null and carry a locale string such as "de",
        // which new Locale treats as a language code to pick the matching messages bundle.
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        }
        else {
            // With no context present, the English bundle is loaded so the phone-number error can
            // still be built.
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        //Transfer leg min 
        if (Objects.nonNull(form.get("transfer_leg_min")) && !StringUtils.isEmpty((form.get("transfer_leg_min")).get(0))) {
            // Stored as parsed with no range check against the maximum, so a form value "3" gives
            // a minimum of 3 legs.
            callTransferRequest.setMinTransferLeg(Integer.parseInt(form.get("transfer_leg_min").get(0)));                
        } else {
            // An absent or empty transfer_leg_min defaults to 2, whereas an absent
            // transfer_leg_max below leaves the maximum unset.
            callTransferRequest.setMinTransferLeg(2);
        }

        //Transfer leg max
        if (Objects.nonNull(form.get("transfer_leg_max")) && !StringUtils.isEmpty((form.get("transfer_leg_max")).get(0))) {
            callTransferRequest.setMaxTransferLeg(Integer.parseInt(form.get("transfer_leg_max").get(0)));                
        }
        
        //transfer between department
        if (Objects.nonNull(form.get("inter_status_department")) && !StringUtils.isEmpty((form.get("inter_status_department")).get(0))) {
            // Maps 1 to INTRA_DEPARTMENT and 2 to INTER_DEPARTMENT; any other integer, such as 0
            // or 3, stores null explicitly. The text is parsed once for each comparison, so
            // non-numeric input throws from the first parse.
            callTransferRequest.setDepartmentTransferType((Integer.parseInt((form.get("inter_status_department")).get(0)) == 1) ? TransferType.INTRA_DEPARTMENT: ((Integer.parseInt(form.get("inter_status_department").get(0)) == 2) ? TransferType.INTER_DEPARTMENT : null));
        }
        
        //transfer between site
        if (Objects.nonNull(form.get("inter_status_site")) && !StringUtils.isEmpty((form.get("inter_status_site")).get(0))) {
            // Uses the same coding as the department switch: 1 gives INTRA_SITE, 2 gives
            // INTER_SITE, and any other integer stores null.
            callTransferRequest.setSiteTransferType((Integer.parseInt((form.get("inter_status_site")).get(0)) == 1) ? TransferType.INTRA_SITE: ((Integer.parseInt(form.get("inter_status_site").get(0)) == 2) ? TransferType.INTER_SITE : null));
        }

        //call direction
        if (Objects.nonNull(form.get("call_direction[]")) && !StringUtils.isEmpty((form.get("call_direction[]")).get(0))) {
            // Every value of call_direction[] is parsed, not only the first, so
            // "call_direction[]=1&call_direction[]=2" gives [1, 2]; the same values are parsed
            // again later into the callDirections field.
            List<Integer> callDirectionList = new ArrayList<>();
            for(String callDirection: form.get("call_direction[]")) {
                callDirectionList.add(Integer.parseInt(callDirection));
            }
            callTransferRequest.setCallDirection(callDirectionList);
        }
        
        //Transfer pattern
        if (Objects.nonNull(form.get("transfer_pattern")) && !StringUtils.isEmpty((form.get("transfer_pattern")).get(0))) {
            // Kept as raw text with no parsing, trimming or wildcard rewriting, and the same holds
            // for transfer_exclude below.
            callTransferRequest.setTransferPattern((form.get("transfer_pattern")).get(0));
        }

        //exclude transfer
        if (Objects.nonNull(form.get("transfer_exclude")) && !StringUtils.isEmpty((form.get("transfer_exclude")).get(0))) {
            callTransferRequest.setExcludeTransfer((form.get("transfer_exclude")).get(0));
        }
        
        //showExtension
        if (Objects.nonNull(form.get("transfer_show_extension")) && !StringUtils.isEmpty((form.get("transfer_show_extension")).get(0))){
            // Only the integer 1 switches the flag on; "0", "2" or "-1" all store false, and an
            // absent key leaves the field at whatever a new request starts with. The three show
            // flags below follow the same rule.
            callTransferRequest.setShowExtension(Integer.parseInt(form.get("transfer_show_extension").get(0)) == 1);
        }

        //showDepartment
        if (Objects.nonNull(form.get("transfer_show_department")) && !StringUtils.isEmpty((form.get("transfer_show_department")).get(0))){
            callTransferRequest.setShowDepartment(Integer.parseInt(form.get("transfer_show_department").get(0)) == 1);
        }

        //showSite
        if (Objects.nonNull(form.get("transfer_show_site")) && !StringUtils.isEmpty((form.get("transfer_show_site")).get(0))){
            callTransferRequest.setShowSite(Integer.parseInt(form.get("transfer_show_site").get(0)) == 1);
        }

        //showPerson
        if (Objects.nonNull(form.get("transfer_show_person")) && !StringUtils.isEmpty((form.get("transfer_show_person")).get(0))){
            callTransferRequest.setShowPerson(Integer.parseInt(form.get("transfer_show_person").get(0)) == 1);
        }

        //DataTable start index
        if (Objects.nonNull(form.get("start")) && !StringUtils.isEmpty((form.get("start")).get(0))){
            // Paging offset for the DataTable; an absent start gives 0 so the first row is the
            // first one returned.
            callTransferRequest.setStart(Integer.parseInt(form.get("start").get(0)));
        } else {
            callTransferRequest.setStart(0);
        }

        //if Integer.MAX_VALUE DataTable should return all data
        //DataTable length
        if (Objects.nonNull(form.get("length")) && !StringUtils.isEmpty((form.get("length")).get(0))){
            // A sent length is used as is, so length 25 limits the page to 25 rows and top is not
            // consulted here; in that case top is set only by the later top block.
            callTransferRequest.setLength(Integer.parseInt(form.get("length").get(0)));
        } else {
            // The "top" field is mapped here first so that this default can use it. A null top
            // gives Integer.MAX_VALUE, which per the note above makes the DataTable return all rows.
            if (Objects.nonNull(form.get("top")) && !StringUtils.isEmpty((form.get("top")).get(0))) {
                callTransferRequest.setTop(Integer.parseInt(form.get("top").get(0)));
            }
            // For example, with no length and top "50" the length becomes 50, and the later top
            // block sets the same 50 again.
            callTransferRequest.setLength(callTransferRequest.getTop() == null ? Integer.MAX_VALUE : callTransferRequest.getTop());
        }

        //Communication filters
        if (Objects.nonNull(form.get("direction")) && !StringUtils.isEmpty((form.get("direction")).get(0))) {
            // The single direction value is stored as one integer, separate from the
            // call_direction[] lists.
            callTransferRequest.setDirection(Integer.parseInt(form.get("direction").get(0)));
        }
        
        //Call status filters
        if (Objects.nonNull(form.get("call_status[]")) && !StringUtils.isEmpty((form.get("call_status[]")).get(0))) {
            // Each value becomes one integer, so "call_status[]=1&call_status[]=3" gives [1, 3]; a
            // non-numeric entry anywhere in the list throws.
            List<Integer> callStatusList = new ArrayList<>();
            
            form.get("call_status[]").forEach(callStatus -> {
                callStatusList.add(Integer.parseInt(callStatus));
            });

            callTransferRequest.setCallStatus(callStatusList);
        }
        
        //Internal Outgoing
        if (Objects.nonNull(form.get("show_internal_calls")) && !StringUtils.isEmpty((form.get("show_internal_calls")).get(0)) && (form.get("show_internal_calls")).get(0).trim().equals("1")) {
            // Compared as trimmed text rather than parsed, so " 1 " turns the flag on while
            // "true", "0" or "2" leave it untouched; the phone-number validation below reads this
            // flag, so this block must stay before it.
            callTransferRequest.setShowInternalCalls(Boolean.TRUE);
        }

        //Start Date
        if (Objects.nonNull(form.get("date_start"))
                && !StringUtils.isEmpty((form.get("date_start")).get(0))
                && Objects.nonNull(form.get("date_end"))
                && !StringUtils.isEmpty((form.get("date_end")).get(0))
        ) {
            // Both bounds must be present for either to be kept, so a start without an end drops
            // both; the date-type block relies on this, treating "both null" as "no explicit range
            // sent".
            callTransferRequest.setDateStart(form.get("date_start").get(0));
            callTransferRequest.setDateEnd(form.get("date_end").get(0));
        } else {
            callTransferRequest.setDateStart(null);
            callTransferRequest.setDateEnd(null);
        }

        //Delta Parameter
        if (Objects.nonNull(form.get("delta_parameter")) && !StringUtils.isEmpty((form.get("delta_parameter")).get(0))) {
            // Delta, time unit, alignment and last-period exclusion must all be mapped before
            // date_type, because the range computation below reads them back from the request.
            callTransferRequest.setDeltaParameter(Integer.parseInt(form.get("delta_parameter").get(0)));
        }

        //Time Unit
        if (Objects.nonNull(form.get("time_unit")) && !StringUtils.isEmpty((form.get("time_unit")).get(0))) {
            callTransferRequest.setTimeUnit(Integer.parseInt(form.get("time_unit").get(0)));
        }

        //Align Start
        if (Objects.nonNull(form.get("align_start")) && !StringUtils.isEmpty((form.get("align_start")).get(0))) {
            callTransferRequest.setAlignStart(Integer.parseInt(form.get("align_start").get(0)));
        }

        //Excludes Last Period
        if (Objects.nonNull(form.get("exclude_last_period")) && !StringUtils.isEmpty((form.get("exclude_last_period")).get(0))) {
            callTransferRequest.setExcludeLastPeriod(Integer.parseInt(form.get("exclude_last_period").get(0)));
        }

        //Date Types
        if (Objects.nonNull(form.get("date_type")) && !StringUtils.isEmpty((form.get("date_type")).get(0))) {
            // When date_type is absent, the else branch records THIS_MONTH and computes no range,
            // so dateStart and dateEnd stay null unless both were sent in the form.
            callTransferRequest.setDateType(Integer.parseInt(form.get("date_type").get(0)));
            
            // Out-of-range date types fall back to the current month
            if(callTransferRequest.getDateType() < DateTypeEnums.TODAY.getValue()
                || callTransferRequest.getDateType() > DateTypeEnums.LAST_X_TIME_UNIT.getValue()){
                callTransferRequest.setDateType(DateTypeEnums.THIS_MONTH.getValue());
            }

            //Set report date range based on the selected date type if they're not already defined (data_start & date_end)
            if ( Objects.isNull(callTransferRequest.getDateStart()) && Objects.isNull(callTransferRequest.getDateEnd()))
            {
               // Reached only when no explicit start and end were sent; an explicit pair always
               // wins, so date_type with date_start and date_end keeps the dates exactly as sent.
               DateRange dates;
               
               // The three branches differ only in what they pass for delta and time unit. When
               // both are present, both are passed; when only delta is present, the time unit is
               // null; otherwise both are null, so a time unit sent without a delta is dropped.
               if(Objects.nonNull(callTransferRequest.getTimeUnit()) && Objects.nonNull(callTransferRequest.getDeltaParameter())){
                   // The start/end type, delta and unit getters are not assigned anywhere in this
                   // method, so these arguments carry whatever a new request holds; the two nulls
                   // after the date type and the two false flags are identical in every branch.
                   DateRangeParams params = new DateRangeParams(callTransferRequest.getDateType(), null, null, 
                        callTransferRequest.getDeltaParameter(),callTransferRequest.getTimeUnit(), 
                        callTransferRequest.getStartType(), callTransferRequest.getEndType(), 
                        callTransferRequest.getStartDelta(), callTransferRequest.getEndDelta(), 
                        callTransferRequest.getStartUnit(), callTransferRequest.getEndUnit(), 
                        callTransferRequest.getAlignStart(), callTransferRequest.getExcludeLastPeriod(),
                        Boolean.FALSE, Boolean.FALSE);
                    // ReportHelper turns the parameters into a concrete DateRange, whose start and
                    // end replace the null dates once the branches rejoin.
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    
                }
                else if(Objects.nonNull(callTransferRequest.getDeltaParameter())){
                    DateRangeParams params = new DateRangeParams(callTransferRequest.getDateType(), null, null, 
                        callTransferRequest.getDeltaParameter(),null, 
                        callTransferRequest.getStartType(), callTransferRequest.getEndType(), 
                        callTransferRequest.getStartDelta(), callTransferRequest.getEndDelta(), 
                        callTransferRequest.getStartUnit(), callTransferRequest.getEndUnit(), 
                        callTransferRequest.getAlignStart(), callTransferRequest.getExcludeLastPeriod(),
                        Boolean.FALSE, Boolean.FALSE);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                else{
                    DateRangeParams params = new DateRangeParams(callTransferRequest.getDateType(), null, null, 
                        null,null, 
                        callTransferRequest.getStartType(), callTransferRequest.getEndType(), 
                        callTransferRequest.getStartDelta(), callTransferRequest.getEndDelta(), 
                        callTransferRequest.getStartUnit(), callTransferRequest.getEndUnit(),
                        callTransferRequest.getAlignStart(), callTransferRequest.getExcludeLastPeriod(),
                        Boolean.FALSE, Boolean.FALSE);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                

                // These computed dates are what the time type -2 branch of the start-time block
                // later rewrites.
                callTransferRequest.setDateStart(dates.getStartDate());
                callTransferRequest.setDateEnd(dates.getEndDate());
            }
        } else {
            //Set default date type (if date type has not been specified by user)
            callTransferRequest.setDateType(DateTypeEnums.THIS_MONTH.getValue());
        }
        
        //Date Ranges
        if (Objects.nonNull(form.get("date_ranges[]")) && !StringUtils.isEmpty((form.get("date_ranges[]")).get(0))) {
            List<DateRange> dateRangeList = new ArrayList<>();
            
            // Each entry holds a start and an end separated by "/", each trimmed, so "A / B" gives
            // start "A" and end "B". An entry without "/" throws ArrayIndexOutOfBoundsException on
            // the end part, and with more than one "/" only the first two pieces are used.
            for (int i = 0; i < form.get("date_ranges[]").size(); i++) {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(form.get("date_ranges[]").get(i).split("/")[0].trim());
                dateRange.setEndDate(form.get("date_ranges[]").get(i).split("/")[1].trim());

                dateRangeList.add(dateRange);
            }

            callTransferRequest.setDateRanges(dateRangeList);
        }
        
        //Time range
        if (Objects.nonNull(form.get("time_type")) && !StringUtils.isEmpty((form.get("time_type")).get(0))) {
            // Time type 0 skips the default start and end times, so only a time_start or time_end
            // sent in the form fills them; any other value, including -2, loads the defaults
            // first, and the time blocks below may overwrite them.
            callTransferRequest.setTimeType(Integer.parseInt(form.get("time_type").get(0)));
            if (callTransferRequest.getTimeType() != 0) {
                callTransferRequest.setTimeStartDefaultValues();
                callTransferRequest.setTimeEndDefaultValues();
            }

        } else {
            // An absent time_type is stored as -1 and also loads both default times.
            callTransferRequest.setTimeType(-1);
            callTransferRequest.setTimeStartDefaultValues();
            callTransferRequest.setTimeEndDefaultValues();
        }
        
        //Start Time
        if (Objects.nonNull(form.get("time_start")) && !StringUtils.isEmpty((form.get("time_start")).get(0))) {
            // Stores the raw text first; how it is applied then depends on the time type already
            // set above.
            callTransferRequest.setTimeStart(form.get("time_start").get(0));
            
            // Expects "HH:MM:SS". Time type 0 reads all three parts, so "08:30" with no seconds
            // throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
            // NumberFormatException.
            String[] arrayTimeStart = callTransferRequest.getTimeStart().split(":");

            // Time type 0 splits the start into numeric parts, -2 rewrites the start date, and any
            // other type keeps only the raw string on top of the defaults.
            if (callTransferRequest.getTimeType() == 0) {
                // Hour
                callTransferRequest.setTimeStartHour(Integer.parseInt(arrayTimeStart[0]));

                // Out-of-range start parts reset to 0, the beginning of the range: "25:70:10"
                // gives hour 0, minute 0, second 10.
                if (callTransferRequest.getTimeStartHour() < 0
                        || callTransferRequest.getTimeStartHour() > 23) {
                    callTransferRequest.setTimeStartHour(0);
                }

                // Minutes
                callTransferRequest.setTimeStartMinute(Integer.parseInt(arrayTimeStart[1]));

                if (callTransferRequest.getTimeStartMinute() < 0
                        || callTransferRequest.getTimeStartMinute() > 59) {
                    callTransferRequest.setTimeStartMinute(0);
                }

                // Seconds
                callTransferRequest.setTimeStartSecond(Integer.parseInt(arrayTimeStart[2]));

                if (callTransferRequest.getTimeStartSecond() < 0
                        || callTransferRequest.getTimeStartSecond() > 59) {
                    callTransferRequest.setTimeStartSecond(0);
                }
                
            } else if (callTransferRequest.getTimeType() == -2) {
                // Replace the time part of the start date with the given start time

                String date = callTransferRequest.getDateStart();
                // Keeps the text before the first space and appends the sent time, so a start date
                // "D 00:00:00" with time_start "08:15:00" becomes "D 08:15:00"; a date with no
                // space keeps its whole text and gets the time appended.
                String[] time = date.split(" ");

                date = time[0] + " " + callTransferRequest.getTimeStart();

                callTransferRequest.setDateStart(date);
            }
        }

        //End Time
        if (Objects.nonNull(form.get("time_end")) && !StringUtils.isEmpty((form.get("time_end")).get(0))) {
            callTransferRequest.setTimeEnd(form.get("time_end").get(0));

            // Unlike the start time, the end time is split into numeric parts for every time type,
            // so it always needs all three colon-separated parts.
            String[] arrayTimeEnd = callTransferRequest.getTimeEnd().split(":");
                
            // Hour
            callTransferRequest.setTimeEndHour(Integer.parseInt(arrayTimeEnd[0]));
                
            // Out-of-range end parts clamp to the last moment of the day: "24:75:30" gives hour
            // 23, minute 59, second 30.
            if (callTransferRequest.getTimeEndHour() < 0 || callTransferRequest.getTimeEndHour() > 23) {
                callTransferRequest.setTimeEndHour(23);
            }
                
            // Minutes
            callTransferRequest.setTimeEndMinute(Integer.parseInt(arrayTimeEnd[1]));
                
            if (callTransferRequest.getTimeEndMinute() < 0 || callTransferRequest.getTimeEndMinute() > 59) {
                callTransferRequest.setTimeEndMinute(59);
            }
                
            // Seconds
            callTransferRequest.setTimeEndSecond(Integer.parseInt(arrayTimeEnd[2]));
                
            if (callTransferRequest.getTimeEndSecond() < 0 || callTransferRequest.getTimeEndSecond() > 59) {
                callTransferRequest.setTimeEndSecond(59);
            }
        }
        
        //Min Call Duration
        if (Objects.nonNull(form.get("call_duration_min")) && !StringUtils.isEmpty((form.get("call_duration_min")).get(0))) {
            // Call duration, response time and duration-use bounds are all kept as untrimmed text,
            // with no numeric check.
            callTransferRequest.setCallDurationMin(form.get("call_duration_min").get(0));
        }

        //Max Call Duration
        if (Objects.nonNull(form.get("call_duration_max")) && !StringUtils.isEmpty((form.get("call_duration_max")).get(0))) {
            callTransferRequest.setCallDurationMax(form.get("call_duration_max").get(0));
        }

        //Min Response Time
        if (Objects.nonNull(form.get("response_time_min")) && !StringUtils.isEmpty((form.get("response_time_min")).get(0))) {
            callTransferRequest.setResponseTimeMin(form.get("response_time_min").get(0));
        }

        //Max Response Time
        if (Objects.nonNull(form.get("response_time_max")) && !StringUtils.isEmpty((form.get("response_time_max")).get(0))) {
            callTransferRequest.setResponseTimeMax(form.get("response_time_max").get(0));
        }

        //Min Duration Use
        if (Objects.nonNull(form.get("duration_use_min")) && !StringUtils.isEmpty((form.get("duration_use_min")).get(0))) {
            callTransferRequest.setDurationUseMin(form.get("duration_use_min").get(0));
        }

        //Max Duration Use
        if (Objects.nonNull(form.get("duration_use_max")) && !StringUtils.isEmpty((form.get("duration_use_max")).get(0))) {
            callTransferRequest.setDurationUseMax(form.get("duration_use_max").get(0));
        }

        //page_type
        if (Objects.nonNull(form.get("page_type")) && !StringUtils.isEmpty((form.get("page_type")).get(0))) {
            callTransferRequest.setPageType(form.get("page_type").get(0));
        }

        //Report type
        if (Objects.nonNull(form.get("report_type")) && !StringUtils.isEmpty((form.get("report_type")).get(0))) {
            // Report types outside 1 to 3 fall back to 3: "0" and "7" both become 3, while "2"
            // stays 2.
            int reportType = Integer.parseInt(form.get("report_type").get(0));
            if (reportType < 1 || reportType > 3) {
                reportType = 3;
            }

            callTransferRequest.setReportType(reportType);
        }

        //Subscribers type
        if (Objects.nonNull(form.get("subscribers")) && !StringUtils.isEmpty((form.get("subscribers")).get(0))) {
            callTransferRequest.setSubscribers(Integer.parseInt(form.get("subscribers").get(0)));
        }

        // When subscribers was sent, the whole organisation filter block is skipped, so company,
        // site, department and user ids or names in the same form are ignored.
        if (Objects.isNull(callTransferRequest.getSubscribers())) {
            //Company ID or Source name
            if (Objects.nonNull(form.get("company[]")) && !StringUtils.isEmpty((form.get("company[]")).get(0))) {
                // One integer per company[] value; the site, department and user id blocks below
                // build their lists the same way.
                List<Integer> companyIdList = new ArrayList<>();

                for (int i = 0; i < form.get("company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(form.get("company[]").get(i)));
                }

                callTransferRequest.setCompanies(companyIdList);
            }
            if (Objects.nonNull(form.get("company_src[]")) && !StringUtils.isEmpty((form.get("company_src[]")).get(0))) {
                List<String> companySrc = new ArrayList<>();

                for (int i = 0; i < form.get("company_src[]").size(); i++) {
                    // Each "*" in a source name becomes "%", so "North*" is stored as "North%";
                    // the site, department and user name lists below get the same rewrite.
                    companySrc.add(form.get("company_src[]").get(i).replace("*", "%"));
                }

                callTransferRequest.setCompanySrc(companySrc);
            }

            //Site ID or Source name
            if (Objects.nonNull(form.get("site[]")) && !StringUtils.isEmpty((form.get("site[]")).get(0))) {
                List<Integer> siteIdList = new ArrayList<>();

                for (int i = 0; i < form.get("site[]").size(); i++) {
                    siteIdList.add(Integer.parseInt(form.get("site[]").get(i)));
                }

                callTransferRequest.setSites(siteIdList);
            }
            if (Objects.nonNull(form.get("site_src[]")) && !StringUtils.isEmpty((form.get("site_src[]")).get(0))) {
                List<String> siteSrc = new ArrayList<>();

                for (int i = 0; i < form.get("site_src[]").size(); i++) {
                    siteSrc.add(form.get("site_src[]").get(i).replace("*", "%"));
                }

                callTransferRequest.setSiteSrc(siteSrc);
            }

            //Department ID or Source name
            if (Objects.nonNull(form.get("department[]")) && !StringUtils.isEmpty((form.get("department[]")).get(0))) {
                List<Integer> departmentIdList = new ArrayList<>();

                for (int i = 0; i < form.get("department[]").size(); i++) {
                    departmentIdList.add(Integer.parseInt(form.get("department[]").get(i)));
                }

                callTransferRequest.setDepartments(departmentIdList);
            }
            if (Objects.nonNull(form.get("department_src[]")) && !StringUtils.isEmpty((form.get("department_src[]")).get(0))) {
                List<String> departmentSrc = new ArrayList<>();

                for (int i = 0; i < form.get("department_src[]").size(); i++) {
                    departmentSrc.add(form.get("department_src[]").get(i).replace("*", "%"));
                }

                callTransferRequest.setDepartmentSrc(departmentSrc);
            }

            //User IDs or names
            if (Objects.nonNull(form.get("user[]")) && !StringUtils.isEmpty((form.get("user[]")).get(0))) {
                List<Integer> userIdList = new ArrayList<>();

                for (int i = 0; i < form.get("user[]").size(); i++) {
                    userIdList.add(Integer.parseInt(form.get("user[]").get(i)));
                }

                callTransferRequest.setUsers(userIdList);
            }
            if (Objects.nonNull(form.get("user_src[]")) && !StringUtils.isEmpty((form.get("user_src[]")).get(0))) {
                List<String> userSrc = new ArrayList<>();

                for (int i = 0; i < form.get("user_src[]").size(); i++) {
                    userSrc.add(form.get("user_src[]").get(i).replace("*", "%"));
                }

                callTransferRequest.setUserSrc(userSrc);
            }
        }

        //Phone prefix
        if (Objects.nonNull(form.get("phone_prefix[]"))
                && !StringUtils.isEmpty((form.get("phone_prefix[]")).get(0))) {
            // Copied into a new ArrayList so the request holds its own list rather than the
            // form's, as with the other raw string lists below.
            callTransferRequest.setPhonePrefixes(new ArrayList<>(form.get("phone_prefix[]")));
        }

        //Phone number
        if (Objects.nonNull(form.get("phone_number[]"))
                && !StringUtils.isEmpty((form.get("phone_number[]")).get(0))) {

            // Only numbers that pass validation are added; a single invalid entry throws, so the
            // request never receives a partial list.
            List<PhoneNumber> phoneNumbers = new ArrayList<>();

            for (int i = 0; i < form.get("phone_number[]").size(); i++) {

                PhoneNumber number = new PhoneNumber();

                // The full text is kept unchanged next to the parts split out of it.
                number.setFullNumber(form.get("phone_number[]").get(i));

                // The country code ends at the first "(", or at the first space when there is no
                // "("; for "+33 (1) 234567" this limit is 4.
                int countryCodeLimit = form.get("phone_number[]").get(i).indexOf("(");

                if (countryCodeLimit == -1) {
                    countryCodeLimit = form.get("phone_number[]").get(i).indexOf(" ");
                }

                // With a "+", the country code runs from the last "+" up to that limit, giving
                // "+33"; without one it starts at index 0, so "33 234567" gives "33". If the text
                // has neither "(" nor a space, the limit stays -1 and substring throws
                // StringIndexOutOfBoundsException.
                if (form.get("phone_number[]").get(i).contains("+")) {
                    number.setCountryCode(form.get("phone_number[]").get(i).substring(form.get("phone_number[]").get(i).lastIndexOf("+"), countryCodeLimit).trim());

                } else {
                    number.setCountryCode(form.get("phone_number[]").get(i).substring(0, countryCodeLimit).trim());
                }

                // With a ")", the area code lies between the limit and the ")", and the number is
                // the trimmed rest: "+33 (1) 234567" gives area "1" and number "234567". Without a
                // ")", the area code is "0" and everything after the limit is the number, so "33
                // 234567" gives "234567".
                int areaCodeLimit = form.get("phone_number[]").get(i).indexOf(")");

                if (areaCodeLimit == -1) {
                    number.setAreaCode("0");
                    number.setTelNo(form.get("phone_number[]").get(i).substring(countryCodeLimit + 1).trim());
                } else {

                    number.setAreaCode(form.get("phone_number[]").get(i).substring(countryCodeLimit + 1, areaCodeLimit).trim());
                    number.setTelNo(form.get("phone_number[]").get(i).substring(areaCodeLimit + 1).trim());
                }

                // The country and area codes must both match the shared pattern, and the number
                // must not be a minus sign followed by digits such as "-42". The number must also
                // match the pattern unless internal calls are shown, in which case it is accepted
                // regardless of that pattern.
                if (!Objects.isNull(number.getCountryCode())&&
                        !Objects.isNull(number.getAreaCode())&&
                        !Objects.isNull(number.getTelNo())) {
                    // Using character '*' to take non custom params
                    // Using number as string to take non custom params starting with digit        
                    if(!number.getCountryCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$") ||
                        !number.getAreaCode().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$") ||
                        number.getTelNo().matches("-[0-9]+") ||
                            (!number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
                                    && !callTransferRequest.isShowInternalCalls())){

                            // The BadRequestException is thrown and caught at once, so callers
                            // receive a RuntimeException with it as the cause; its message is the
                            // localized "Invalid_parameter_set" text followed by ":
                            // phone_number[]".
                            try {
                                throw new BadRequestException(bundle.getString("Invalid_parameter_set").concat(": phone_number[]"));
                            } catch (BadRequestException e) {
                                throw new RuntimeException(e);
                            }
                    }
                    else{
                        phoneNumbers.add(number);
                    }
                }
            }

            callTransferRequest.setPhoneNumbers(phoneNumbers);
        }

        //Phone description
        if (Objects.nonNull(form.get("phone_description[]"))
                && !StringUtils.isEmpty((form.get("phone_description[]")).get(0))) {
            callTransferRequest.setPhoneDescriptions(new ArrayList<>(form.get("phone_description[]")));
        }

        //Hunt
        if (Objects.nonNull(form.get("hunt[]")) && !StringUtils.isEmpty((form.get("hunt[]")).get(0))) {
            // Stream.toList returns an unmodifiable list, so it is wrapped in an ArrayList to give
            // the request a modifiable one; the other stream-built lists below follow the same
            // pattern.
            callTransferRequest.setHunts(new ArrayList<>(form.get("hunt[]").stream().map(Integer::parseInt).toList()));
        }
        
        //Extension
        if (Objects.nonNull(form.get("extension[]")) && !StringUtils.isEmpty((form.get("extension[]")).get(0))) {
            callTransferRequest.setExtensions(new ArrayList<>(form.get("extension[]")));
        }

        //User name
        if (Objects.nonNull(form.get("user_name[]")) && !StringUtils.isEmpty((form.get("user_name[]")).get(0))) {
            // Semicolons become commas and the text is trimmed, so " Doe; Jane " is stored as
            // "Doe, Jane"; record numbers and titles below get the same treatment.
            callTransferRequest.setUserNames(new ArrayList<>(form.get("user_name[]").stream().map(t -> t.replace(";", ",").trim()).toList()));
        }

        //Record Number
        if (Objects.nonNull(form.get("record_number[]")) && !StringUtils.isEmpty((form.get("record_number[]")).get(0))) {
            callTransferRequest.setRecordNumbers(new ArrayList<>(form.get("record_number[]").stream().map(t -> t.replace(";", ",").trim()).toList()));
        }

        //Title
        if (Objects.nonNull(form.get("title[]")) && !StringUtils.isEmpty((form.get("title[]")).get(0))) {
            callTransferRequest.setTitles(new ArrayList<>(form.get("title[]").stream().map(t -> t.replace(";", ",").trim()).toList()));
        }

        //User type
        if (Objects.nonNull(form.get("user_type[]")) && !StringUtils.isEmpty((form.get("user_type[]")).get(0))) {
            // User types are parsed to integers, so every value must be numeric.
            callTransferRequest.setUserType(new ArrayList<>(form.get("user_type[]").stream().map(Integer::parseInt).toList()));
        }

        //Logged in
        if (Objects.nonNull(form.get("logged_in")) && !StringUtils.isEmpty((form.get("logged_in")).get(0))) {
            callTransferRequest.setLoggedIn(Integer.parseInt(form.get("logged_in").get(0)));
        }

        //User notes
        if (Objects.nonNull(form.get("user_notes[]")) && !StringUtils.isEmpty((form.get("user_notes[]")).get(0))) {
            callTransferRequest.setUserNotes(new ArrayList<>(form.get("user_notes[]")));
        }

        //Default boss id
        if (Objects.nonNull(form.get("default_boss_id[]")) && !StringUtils.isEmpty((form.get("default_boss_id[]")).get(0))) {
            callTransferRequest.setDefaultBossIds(new ArrayList<>(form.get("default_boss_id[]").stream().map(Integer::parseInt).toList()));
        }

        //Show all personnel 
        if (Objects.nonNull(form.get("show_all_personal")) && !StringUtils.isEmpty((form.get("show_all_personal")).get(0))) {
            // Stored as an integer rather than turned into a boolean, unlike the transfer show
            // flags above; show_all_extension is handled the same way.
            callTransferRequest.setShowAllPersonnel(Integer.parseInt(form.get("show_all_personal").get(0)));
        }

        //Show all extension
        if (Objects.nonNull(form.get("show_all_extension")) && !StringUtils.isEmpty((form.get("show_all_extension")).get(0))) {
            callTransferRequest.setShowAllExtensions(Integer.parseInt(form.get("show_all_extension").get(0)));
        }

        //Cause Code Source
        if (Objects.nonNull(form.get("cause_code_source")) && !StringUtils.isEmpty((form.get("cause_code_source")).get(0))) {
            callTransferRequest.setCauseCodeSource(Integer.parseInt(form.get("cause_code_source").get(0)));
            
        } else {
            // An absent cause code source is stored as -1 rather than left null.
            callTransferRequest.setCauseCodeSource(-1);
        }
        
        //Communication type filters
        if (Objects.nonNull(form.get("communication_type[]")) && !StringUtils.isEmpty((form.get("communication_type[]")).get(0))) {
            List<String> communicationTypeList = new ArrayList<>();
            
            // Communication types are kept as strings, unlike the integer-parsed filter lists
            // around them.
            for (int i = 0; i < form.get("communication_type[]").size(); i++) {
                communicationTypeList.add(form.get("communication_type[]").get(i));
            }
            
            callTransferRequest.setCommunicationType(communicationTypeList);            
        }
        
        //Transfer status
        if (Objects.nonNull(form.get("transfer_status[]")) && !StringUtils.isEmpty((form.get("transfer_status[]")).get(0))) {
            List<Integer> transferStatusList = new ArrayList<>();

            for (int i = 0; i < form.get("transfer_status[]").size(); i++) {
                // Each transfer status becomes one integer, in form order.
                transferStatusList.add(Integer.parseInt(form.get("transfer_status[]").get(i)));
            }
           
            
            callTransferRequest.setTransferStatus(transferStatusList);            
        }
        
        //Country filters
        if (Objects.nonNull(form.get("country[]")) && !StringUtils.isEmpty((form.get("country[]")).get(0))) {
            callTransferRequest.setCountries(new ArrayList<>(form.get("country[]")));
        }

        //City filters
        if (Objects.nonNull(form.get("city[]")) && !StringUtils.isEmpty((form.get("city[]")).get(0))) {
            callTransferRequest.setCities(new ArrayList<>(form.get("city[]")));
        }

        //Call direction filters
        if (Objects.nonNull(form.get("call_direction[]")) && !StringUtils.isEmpty((form.get("call_direction[]")).get(0))) {
            List<Integer> callDirectionList = new ArrayList<>();
            
            // The same call_direction[] values mapped into callDirection near the top are parsed
            // again here, this time into callDirections.
            form.get("call_direction[]").forEach(callDirection -> {
                callDirectionList.add(Integer.parseInt(callDirection));
            });

            callTransferRequest.setCallDirections(callDirectionList);
        }

        //Directory filters
        if (Objects.nonNull(form.get("directory[]")) && !StringUtils.isEmpty((form.get("directory[]")).get(0))) {
            List<Integer> directoryList = new ArrayList<>();
            
            form.get("directory[]").forEach(directory -> {
                directoryList.add(Integer.parseInt(directory));
            });

            callTransferRequest.setDirectories(directoryList);
        }

        //Cause Code
        if (Objects.nonNull(form.get("cause_code")) && !StringUtils.isEmpty((form.get("cause_code")).get(0))) {
            try {
                // A new ObjectMapper parses the JSON text into CauseCodeExpect. Malformed JSON is
                // logged at info level and leaves the field null, so a bad cause code does not
                // fail the mapping.
                callTransferRequest.setCauseCode(new ObjectMapper().readValue(form.get("cause_code").get(0), CauseCodeExpect.class));
            } catch (JsonProcessingException e) {
                getLogger().info(String.format("JSON occurred while trying to parse %s to cause_code enum", form.get("cause_code").get(0)));
                callTransferRequest.setCauseCode(null);
            }
        }

        //Call source
        if (Objects.nonNull(form.get("call_source[]")) && !StringUtils.isEmpty((form.get("call_source[]")).get(0))) {
            List<Integer> callSourceList = new ArrayList<>();
            
            form.get("call_source[]").forEach(callSource -> {
                callSourceList.add(Integer.parseInt(callSource));
            });

            callTransferRequest.setCallSources(callSourceList);
        }
        
        //PBX Call ID filters
        if (Objects.nonNull(form.get("pbx_call_id")) 
            && !StringUtils.isEmpty((form.get("pbx_call_id")).get(0)) 
            && !form.get("pbx_call_id").get(0).equals(""))
        {
            // The PBX call id is stored as raw text.
            callTransferRequest.setPbxCallId(form.get("pbx_call_id").get(0));
        }

        //Port filters
        if (Objects.nonNull(form.get("port[]")) && !StringUtils.isEmpty((form.get("port[]")).get(0))) {
            List<Integer> portList = new ArrayList<>();

            form.get("port[]").forEach(port -> {
                portList.add(Integer.parseInt(port));
            });

            callTransferRequest.setPorts(portList);
        }

        //Port group filters
        if (Objects.nonNull(form.get("port_group[]")) && !StringUtils.isEmpty((form.get("port_group[]")).get(0))) {
            List<Integer> portGroupList = new ArrayList<>();
            
            form.get("port_group[]").forEach(portGroup -> {
                portGroupList.add(Integer.parseInt(portGroup));
            });

            callTransferRequest.setPortGroups(portGroupList);
        }
        
        //Custom Fields:
        if (Objects.nonNull(form.get("custom_fields")) && !StringUtils.isEmpty((form.get("custom_fields")).get(0))) {
            try {
                // Uses the same parse-or-null handling as the cause code, here into CdrFields;
                // malformed JSON only logs and leaves custom fields null.
                callTransferRequest.setCustomFields(new ObjectMapper().readValue(form.get("custom_fields").get(0), CdrFields.class));
            } catch (JsonProcessingException e) {
                getLogger().info(String.format("JSON occurred while trying to parse %s to custom_fields enum", form.get("custom_fields").get(0)));
                callTransferRequest.setCustomFields(null);
            }
        }
        
        //Order column index
        if (Objects.nonNull(form.get("order[0][column]")) && !StringUtils.isEmpty((form.get("order[0][column]")).get(0))) {
            // The default sort column 3 and default direction "desc" apply independently, so a
            // column sent without a direction still sorts descending.
            callTransferRequest.setOrderColumnIndex(Integer.parseInt(form.get("order[0][column]").get(0)));
        } else {
            callTransferRequest.setOrderColumnIndex(3);
        }

        //Order sort keyword
        if (Objects.nonNull(form.get("order[0][dir]")) && !StringUtils.isEmpty((form.get("order[0][dir]")).get(0))) {
            callTransferRequest.setOrderSortKeyword((form.get("order[0][dir]")).get(0));
        } else {
            callTransferRequest.setOrderSortKeyword("desc");
        }

        //DataTable draw
        if (Objects.nonNull(form.get("draw")) && !StringUtils.isEmpty((form.get("draw")).get(0))) {
            // The DataTable draw counter is stored when sent and left unset otherwise.
            callTransferRequest.setDraw(Integer.parseInt(form.get("draw").get(0)));
        }

        //Digits after float point
        if (Objects.nonNull(form.get("decimal")) && !StringUtils.isEmpty((form.get("decimal")).get(0))) {
            callTransferRequest.setDigitsAfterFloatPoint(Integer.parseInt(form.get("decimal").get(0)));
        }

        //Duration type
        if (Objects.nonNull(form.get("duration_format")) && !StringUtils.isEmpty((form.get("duration_format")).get(0))) {
            // duration_format fills the duration type; the same key is read again after top and
            // yields the same value.
            callTransferRequest.setDurationType(Integer.parseInt(form.get("duration_format").get(0)));
        }

        //Top
        if (Objects.nonNull(form.get("top")) && !StringUtils.isEmpty((form.get("top")).get(0))) {
            // Top is mapped here for every request; the length default above reads it earlier
            // when no length was given.
            callTransferRequest.setTop(Integer.parseInt(form.get("top").get(0)));
        }

        //Duration format
        if (Objects.nonNull(form.get("duration_format")) && !StringUtils.isEmpty((form.get("duration_format")).get(0))) {
            callTransferRequest.setDurationType(Integer.parseInt(form.get("duration_format").get(0)));
        }
        
        //Favourite report id
        if (Objects.nonNull(form.get("favourite_report_id")) && !StringUtils.isEmpty((form.get("favourite_report_id")).get(0))) {
            // The favourite report id is parsed to an integer when present.
            callTransferRequest.setFavouriteReportId(Integer.parseInt(form.get("favourite_report_id").get(0)));
        }

        //User2send
        if (Objects.nonNull(form.get("user2send[]")) && !StringUtils.isEmpty((form.get("user2send[]")).get(0))) {
            List<Integer> userIdList = new ArrayList<>();

            // Recipient ids from user2send[] are parsed one per value into the send-user list.
            for (int i = 0; i < form.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(form.get("user2send[]").get(i)));
            }

            callTransferRequest.setSendUsers(userIdList);
        }
        // Returns the filled request; fields whose keys were absent and have no default keep
        // whatever a new request starts with.
        return callTransferRequest;
    }
}
