/*
 * Turns a submitted report form, held as a multi-value map of string fields, into a
 * PbxReportRequest. Each scalar field is read from its first value and copied only when present
 * and non-empty, while list fields read every value. The two time windows, t1 and t2, are built
 * the same way: an explicit start/end day pair wins, otherwise a date type plus the already parsed
 * start/end type, delta and unit fields go to ReportHelper to compute the range. Paging defaults
 * are filled last, after top is known.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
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
 * Spring component with no fields, so map keeps all of its state in the request object it builds
 * and returns.
 */
@Component
public class PbxReportRequestMapper implements Mapper<PbxReportRequest, MultiValueMap<String, String>>, LoggerSupport {

    /**
     * The current user is read from ContextManager and user.getLocale() is dereferenced before any
     * field, so a null user stops the method with NullPointerException. Numeric fields go through
     * Integer.parseInt or Short.parseShort, so a non-numeric value throws NumberFormatException,
     * not BadRequestException.
     */
    @Override
    public PbxReportRequest map(MultiValueMap<String, String> mapForm) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PbxReportRequest request = new PbxReportRequest();

        // Only the column index and direction of the first ordering entry are read; any further
        // order[n] entries are ignored.
        if (Objects.nonNull(mapForm.get("order[0][column]")) && !StringUtils.isEmpty(mapForm.get("order[0][column]").get(0))) {
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));
        }
        if (Objects.nonNull(mapForm.get("order[0][dir]")) && !StringUtils.isEmpty(mapForm.get("order[0][dir]").get(0))) {
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));
        }
        // Subscribers is parsed as a short, so a value outside -32768..32767 throws
        // NumberFormatException.
        if (Objects.nonNull(mapForm.get("subscribers")) && !StringUtils.isEmpty(mapForm.get("subscribers").get(0))) {
            request.setSubscribers(Short.parseShort(mapForm.get("subscribers").get(0)));
        }  if (Objects.isNull(request.getSubscribers())){
            // Only the first value is checked for emptiness and every value is then parsed, so a
            // list such as ["3", ""] throws NumberFormatException on the second entry.
            if (Objects.nonNull(mapForm.get("company[]")) && !StringUtils.isEmpty(mapForm.get("company[]").get(0))) {
                List<Integer> companyIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
                }
                request.setCompanies(companyIdList);
            }
            if (Objects.nonNull(mapForm.get("company_src[]")) && !org.springframework.util.StringUtils.isEmpty(mapForm.get("company_src[]").get(0))) {
                List<String> companySrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company_src[]").size(); i++) {
                    // Each '*' becomes '%', so 'North*' is stored as 'North%'; these values stay
                    // strings and are not parsed.
                    companySrc.add(mapForm.get("company_src[]").get(i).replace("*","%"));
                }
                request.setCompanySrc(companySrc);
            }
            // Site ids follow the company[] rule: the first entry is checked, and every entry is
            // parsed.
            if (Objects.nonNull(mapForm.get("site[]")) && !StringUtils.isEmpty(mapForm.get("site[]").get(0))) {
                List<Integer> siteIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("site[]").size(); i++) {
                    siteIdList.add(Integer.parseInt(mapForm.get("site[]").get(i)));
                }
                request.setSites(siteIdList);
            }
            // Same '*' to '%' rewrite as company_src[], e.g. 'A*B' becomes 'A%B'.
            if (Objects.nonNull(mapForm.get("site_src[]")) && !org.springframework.util.StringUtils.isEmpty(mapForm.get("site_src[]").get(0))) {
                List<String> siteSrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("site_src[]").size(); i++) {
                    siteSrc.add(mapForm.get("site_src[]").get(i).replace("*","%"));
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
            if (Objects.nonNull(mapForm.get("user[]")) && !StringUtils.isEmpty(mapForm.get("user[]").get(0))) {
                List<Integer> userIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("user[]").size(); i++) {
                    userIdList.add(Integer.parseInt(mapForm.get("user[]").get(i)));
                }
                request.setUsers(userIdList);
            }
        }
        // Only the first value_filters entry is handed to ReportHelper.convertValueFilters as one
        // string; any further entries are ignored.
        if (Objects.nonNull(mapForm.get("value_filters")) && org.springframework.util.StringUtils.hasLength(mapForm.getFirst("value_filters"))) {
            request.setValueFilters(ReportHelper.convertValueFilters(mapForm.get("value_filters").get(0)));
        }
        // The start/end type, delta and unit fields for both windows are parsed here, before
        // either date type is handled, because the range computations below read them back from
        // the request.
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
        // An explicit t1 pair is used only when both start and end days are given; each day is
        // widened to a whole day, so a value D becomes 'D 00:00:00' to 'D 23:59:59'. If either is
        // missing, both are cleared to null, which lets the date-type branch below compute them.
        if (Objects.nonNull(mapForm.get("t1_date_start")) && !StringUtils.isEmpty(mapForm.get("t1_date_start").get(0)) &&
                Objects.nonNull(mapForm.get("t1_date_end")) && !StringUtils.isEmpty(mapForm.get("t1_date_end").get(0))) {
            request.setT1DateStart(mapForm.get("t1_date_start").get(0).concat(" 00:00:00"));
            request.setT1DateEnd(mapForm.get("t1_date_end").get(0).concat(" 23:59:59"));

        } else {
            request.setT1DateStart(null);
            request.setT1DateEnd(null);
        }
        // Parsed before t1_date_type so the range computation below can see them.
        if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && !StringUtils.isEmpty(mapForm.get("t1_delta_parameter").get(0))) {
            request.setT1DeltaParameter(Integer.parseInt(mapForm.get("t1_delta_parameter").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_time_unit")) && !StringUtils.isEmpty(mapForm.get("t1_time_unit").get(0))) {
            request.setT1TimeUnit(Integer.parseInt(mapForm.get("t1_time_unit").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t1_date_type")) && !StringUtils.isEmpty(mapForm.get("t1_date_type").get(0))) {
            request.setT1DateType(Integer.parseInt(mapForm.get("t1_date_type").get(0)));
            // A computed range is used only when no explicit pair was given; with an explicit
            // pair, the date type is recorded but the pair is kept.
            if (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                DateRangeParams dateRangeParams;
                DateRange dates;
                // Delta parameter and time unit are passed only as a pair; if either is missing,
                // both go to ReportHelper as null. Align-start and exclude-last-period are not
                // read from the form here, so whatever PbxReportRequest holds for them is passed
                // through.
                if (Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())) {
                    dateRangeParams = new DateRangeParams(request.getT1DateType(), null, null, request.getT1DeltaParameter(),
                            request.getT1TimeUnit(), request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(),
                            request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
                } else {
                    dateRangeParams = new DateRangeParams(request.getT1DateType(), null, null, null,
                            null, request.getT1StartType(), request.getT1EndType(), request.getT1StartDelta(),
                            request.getT1EndDelta(), request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
                }
                // ReportHelper's result replaces the null t1 pair.
                request.setT1DateStart(dates.getStartDate());
                request.setT1DateEnd(dates.getEndDate());
            }
        } else {
            // Without t1_date_type the type falls back to 8 and no range is computed, so the t1
            // dates stay as the explicit pair or null.
            request.setT1DateType(8);
        }
        // Each value must hold a start and end day separated by '/'; both sides are trimmed and
        // widened, so ' D1 / D2 ' becomes 'D1 00:00:00' to 'D2 23:59:59'. A value without '/'
        // throws ArrayIndexOutOfBoundsException.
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
        // Same explicit-pair rule as t1: both days are required, otherwise both are cleared for
        // the t2 date-type branch.
        if (Objects.nonNull(mapForm.get("t2_date_start")) && !StringUtils.isEmpty(mapForm.get("t2_date_start").get(0)) &&
                Objects.nonNull(mapForm.get("t2_date_end")) && !StringUtils.isEmpty(mapForm.get("t2_date_end").get(0))) {
            request.setT2DateStart(mapForm.get("t2_date_start").get(0).concat(" 00:00:00"));
            request.setT2DateEnd(mapForm.get("t2_date_end").get(0).concat(" 23:59:59"));
        } else {
            request.setT2DateStart(null);
            request.setT2DateEnd(null);
        }
        if (Objects.nonNull(mapForm.get("t2_delta_parameter")) && !StringUtils.isEmpty(mapForm.get("t2_delta_parameter").get(0))) {
            request.setT2DeltaParameter(Integer.parseInt(mapForm.get("t2_delta_parameter").get(0)));
        }
        if (Objects.nonNull(mapForm.get("t2_time_unit")) && !StringUtils.isEmpty(mapForm.get("t2_time_unit").get(0))) {
            request.setT2TimeUnit(Integer.parseInt(mapForm.get("t2_time_unit").get(0)));
        }
        // Top must be parsed before the length fallback below, which reads it.
        if (Objects.nonNull(mapForm.get("top")) && !StringUtils.isEmpty(mapForm.get("top").get(0))) {
            request.setTop(Integer.parseInt(mapForm.get("top").get(0)));
        }
        // Mirrors the t1 branch with the t2 fields; the same align-start and exclude-last-period
        // values are used for both windows.
        if (Objects.nonNull(mapForm.get("t2_date_type")) && !StringUtils.isEmpty(mapForm.get("t2_date_type").get(0))) {
            request.setT2DateType(Integer.parseInt(mapForm.get("t2_date_type").get(0)));
            if (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                DateRangeParams dateRangeParams;
                DateRange dates;
                if (Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())) {
                    dateRangeParams = new DateRangeParams(request.getT2DateType(), null, null, request.getT2DeltaParameter(),
                            request.getT2TimeUnit(), request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(),
                            request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
                } else {
                    dateRangeParams = new DateRangeParams(request.getT2DateType(), null, null, null,
                            null, request.getT2StartType(), request.getT2EndType(), request.getT2StartDelta(),
                            request.getT2EndDelta(), request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
                }
                request.setT2DateStart(dates.getStartDate());
                request.setT2DateEnd(dates.getEndDate());
            }
        } else {
            // As for t1, a missing t2_date_type becomes 8 and no range is computed.
            request.setT2DateType(8);
        }
        // Same '/' split, trimming and whole-day padding as t1_date_ranges[].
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
        // The paging offset defaults to 0 when absent or empty.
        if (Objects.nonNull(mapForm.get("start")) && !StringUtils.isEmpty(mapForm.get("start").get(0))) {
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        } else {
            request.setStart(0);
        }
        if (Objects.nonNull(mapForm.get("length")) && !StringUtils.isEmpty(mapForm.get("length").get(0))) {
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        } else {
            // Without length, the page size falls back to top, e.g. top=10 gives length 10; with
            // neither, Integer.MAX_VALUE leaves the page size effectively unbounded.
            request.setLength(Objects.isNull(request.getTop()) ? Integer.MAX_VALUE : request.getTop());
        }

        if (Objects.nonNull(mapForm.get("favourite_report_id")) && !StringUtils.isEmpty(mapForm.get("favourite_report_id").get(0))) {
            request.setFavouriteReportId(Integer.parseInt(mapForm.get("favourite_report_id").get(0)));
        }

        // Recipient ids follow the same rule as the other id lists: only the first value is
        // checked, and every value is parsed.
        if (Objects.nonNull(mapForm.get("user2send[]")) && !org.springframework.util.StringUtils.isEmpty(mapForm.get("user2send[]").get(0))) {
            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user2send[]").get(i)));
            }
            request.setSendUsers(userIdList);
        }

        return request;
    }
}
