/*
 * Turns a flat form-encoded parameter map into a DeviceListReportRequest that carries device
 * filters, organisation filters, two separate time windows (t1 and t2), paging, sorting and unit
 * ranges. A parameter is read only when its key is present and its first value is non-empty.
 * Otherwise the request field is left unset or given a fixed default. The steps run in a fixed
 * order because later steps read fields set by earlier ones: each date-type block reads the delta,
 * unit, align and exclude fields, length falls back to top, and unit_count overwrites unit_min and
 * unit_max. The user's locale from ContextManager selects the message bundle for the single
 * BadRequestException. A malformed number fails the whole mapping with the NumberFormatException
 * thrown by the parse call.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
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
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Spring singleton bean with no fields, so each call builds and returns a fresh request. It reads
 * the user from ContextManager.get(), so it must be called where that context holds a user.
 */
@Component
public class DeviceListRequestMapper implements Mapper<DeviceListReportRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public DeviceListReportRequest map(MultiValueMap<String, String> mapForm) throws BadRequestException {

        User user = ContextManager.get().getUser();
        // The bundle is loaded before any parsing, although it is only used for the unit_count
        // error. A user locale string such as "de" selects messages_de with the usual
        // ResourceBundle fallback.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        DeviceListReportRequest request = new DeviceListReportRequest();
        // Only the first value is tested for emptiness. If it passes, every value is copied
        // unchanged, so ["a", ""] yields a two-element list that keeps the empty string.
        if(Objects.nonNull(mapForm.get("device_name[]")) && !StringUtils.isEmpty(mapForm.get("device_name[]").get(0))) {
            List<String> deviceNameList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("device_name[]").size(); i++) {
                deviceNameList.add(mapForm.get("device_name[]").get(i));
            }
            request.setDeviceNames(deviceNameList);
        }

        if (Objects.nonNull(mapForm.get("device_models[]")) && !StringUtils.isEmpty(mapForm.get("device_models[]").get(0))) {
            List<Integer> deviceModelList = new ArrayList<>();
            // Each model string is parsed to an int. One non-numeric entry, for example ["3",
            // "x"], throws NumberFormatException and no request is returned.
            mapForm.get("device_models[]").forEach(deviceModel -> deviceModelList.add(Integer.parseInt(deviceModel)));
            request.setDeviceModels(deviceModelList);
        }

        if (Objects.nonNull(mapForm.get("device_condition")) && !StringUtils.isEmpty(mapForm.get("device_condition").get(0))) {
            // Only the first value is used, and Short.parseShort rejects anything outside
            // -32768..32767.
            request.setDeviceCondition(Short.parseShort(mapForm.get("device_condition").get(0)));
        }

        // Only the first sort column is read. Any later order[n] entries are ignored.
        if (Objects.nonNull(mapForm.get("order[0][column]")) && !StringUtils.isEmpty(mapForm.get("order[0][column]").get(0))) {
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));
        }

        if (Objects.nonNull(mapForm.get("order[0][dir]")) && !StringUtils.isEmpty(mapForm.get("order[0][dir]").get(0))) {
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));
        }

        // When subscribers is given, the whole company, site, department and user block below is
        // skipped. Those six lists then stay unset even if they were sent.
        if (Objects.nonNull(mapForm.get("subscribers")) && !StringUtils.isEmpty(mapForm.get("subscribers").get(0))) {
            request.setSubscribers(Integer.parseInt(mapForm.get("subscribers").get(0)));
        }
        if (Objects.isNull(request.getSubscribers())) {


            if (Objects.nonNull(mapForm.get("company[]")) && !StringUtils.isEmpty(mapForm.get("company[]").get(0))) {
                List<Integer> companyIdList = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company[]").size(); i++) {
                    companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
                }
                request.setCompanies(companyIdList);
            }

            if (Objects.nonNull(mapForm.get("company_src[]")) && !StringUtils.isEmpty(mapForm.get("company_src[]").get(0))) {
                List<String> companySrc = new ArrayList<>();
                for (int i = 0; i < mapForm.get("company_src[]").size(); i++) {
                    // Translates user wildcards into SQL LIKE wildcards: "*" becomes "%" and "?"
                    // becomes "_". For example "Ac*e?" becomes "Ac%e_". A literal "%" or "_" in
                    // the input passes through unchanged.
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

        // Extension patterns are read whether or not subscribers is set, and they get the same "*"
        // and "?" wildcard translation.
        if (Objects.nonNull(mapForm.get("extension[]")) && !StringUtils.isEmpty(mapForm.get("extension[]").get(0))) {
            List<String> extensionList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("extension[]").size(); i++) {
                extensionList.add(mapForm.get("extension[]").get(i).replace("*", "%").replace("?", "_"));
            }
            request.setExtensions(extensionList);
        }

        // The t1 start/end type, delta and unit values are stored as sent. They only affect dates
        // when the t1_date_type block below computes a range.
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


        // Both explicit bounds must be non-empty. If only one is given, both are cleared, so a
        // lone start date is dropped. Appending " 00:00:00" and " 23:59:59" makes the range cover
        // whole days at both ends.
        if (Objects.nonNull(mapForm.get("t1_date_start")) && !StringUtils.isEmpty(mapForm.get("t1_date_start").get(0))
                && Objects.nonNull(mapForm.get("t1_date_end")) && !StringUtils.isEmpty(mapForm.get("t1_date_end").get(0))) {
            request.setT1DateStart(mapForm.get("t1_date_start").get(0).concat(" 00:00:00"));
            request.setT1DateEnd(mapForm.get("t1_date_end").get(0).concat(" 23:59:59"));
        } else {
            request.setT1DateStart(null);
            request.setT1DateEnd(null);
        }

        // The t1 delta parameter and time unit must be set before t1_date_type is handled, because
        // that block checks them.
        if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && !StringUtils.isEmpty(mapForm.get("t1_delta_parameter").get(0))) {
            request.setT1DeltaParameter(Integer.parseInt(mapForm.get("t1_delta_parameter").get(0)));

        }

        if (Objects.nonNull(mapForm.get("t1_time_unit")) && !StringUtils.isEmpty(mapForm.get("t1_time_unit").get(0))) {
            request.setT1TimeUnit(Integer.parseInt(mapForm.get("t1_time_unit").get(0)));
        }

        // align_start and exclude_last_period are shared: they feed both the t1 and the t2 range
        // computations.
        if (Objects.nonNull(mapForm.get("align_start")) && !StringUtils.isEmpty(mapForm.get("align_start").get(0))) {
            request.setAlignStart(Integer.parseInt(mapForm.get("align_start").get(0)));
        }

        if (Objects.nonNull(mapForm.get("exclude_last_period")) && !StringUtils.isEmpty(mapForm.get("exclude_last_period").get(0))) {
            request.setExcludeLastPeriod(Integer.parseInt(mapForm.get("exclude_last_period").get(0)));
        }
        // An explicit start or end date takes priority. A range is computed only when both are
        // still null.
        if (Objects.nonNull(mapForm.get("t1_date_type")) && !StringUtils.isEmpty(mapForm.get("t1_date_type").get(0))) {
            request.setT1DateType(Integer.parseInt(mapForm.get("t1_date_type").get(0)));
            //get time range by date type
            if (Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                DateRange dates;
                // Delta and time unit are passed on only as a pair. If just one of them was sent,
                // both go in as null and only the start/end type, delta and unit fields drive the
                // computation.
                if (Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(),
                            null,
                            null, request.getT1DeltaParameter(), request.getT1TimeUnit(),
                            request.getT1StartType(), request.getT1EndType(),
                            request.getT1StartDelta(), request.getT1EndDelta(),
                            request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT1DateType(),
                            null,
                            null, null, null,
                            request.getT1StartType(), request.getT1EndType(),
                            request.getT1StartDelta(), request.getT1EndDelta(),
                            request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                // The computed bounds replace the null start and end, so later code sees t1 dates
                // whenever a date type was sent.
                request.setT1DateStart(dates.getStartDate());
                request.setT1DateEnd(dates.getEndDate());
            }
        } else {
            // With no t1_date_type, type 8 is stored and no range is computed, so t1 dates stay as
            // the explicit pair or null.
            request.setT1DateType(8);
        }

        // Each entry has the form "start/end". The parts are trimmed and given day bounds, so " A
        // / B " becomes "A 00:00:00" and "B 23:59:59". Parts after the second "/" are ignored, and
        // an entry with no "/" throws ArrayIndexOutOfBoundsException on index 1.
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

        // Mirrors the t1 explicit-date rule: both t2 bounds are required, otherwise both are
        // cleared.
        if (Objects.nonNull(mapForm.get("t2_date_start")) && !StringUtils.isEmpty(mapForm.get("t2_date_start").get(0))
                && Objects.nonNull(mapForm.get("t2_date_end")) && !StringUtils.isEmpty(mapForm.get("t2_date_end").get(0))) {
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

        // top must be read before length, because length falls back to it when no length is sent.
        if (Objects.nonNull(mapForm.get("top")) && !StringUtils.isEmpty(mapForm.get("top").get(0))) {
            request.setTop(Integer.parseInt(mapForm.get("top").get(0)));
        }
        // Same resolution as t1, but it uses the t2 type, delta and unit fields together with the
        // shared align and exclude values.
        if (Objects.nonNull(mapForm.get("t2_date_type")) && !StringUtils.isEmpty(mapForm.get("t2_date_type").get(0))) {
            request.setT2DateType(Integer.parseInt(mapForm.get("t2_date_type").get(0)));
            //get time range by date type
            if (Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                DateRange dates;
                if (Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())) {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(),
                            null,
                            null, request.getT2DeltaParameter(), request.getT2TimeUnit(),
                            request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(),
                            request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                } else {
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(),
                            null,
                            null, null, null,
                            request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(),
                            request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                request.setT2DateStart(dates.getStartDate());
                request.setT2DateEnd(dates.getEndDate());
            }
        } else {
            // The default type 8 also applies to t2 when t2_date_type is missing.
            request.setT2DateType(8);
        }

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

        // The paging offset defaults to 0, so a request with no start begins at the first row.
        if (Objects.nonNull(mapForm.get("start")) && !StringUtils.isEmpty(mapForm.get("start").get(0))) {
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        } else {
            request.setStart(0);
        }

        if (Objects.nonNull(mapForm.get("length")) && !StringUtils.isEmpty(mapForm.get("length").get(0))) {
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        } else {
            // The fallback order is length, then top, then unlimited. Sending top=10 without
            // length gives length 10, and sending neither gives 2147483647.
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        if (Objects.nonNull(mapForm.get("favourite_report_id")) && !StringUtils.isEmpty(mapForm.get("favourite_report_id").get(0))) {
            request.setFavouriteReportId(Integer.parseInt(mapForm.get("favourite_report_id").get(0)));
        }

        if (Objects.nonNull(mapForm.get("row")) && !StringUtils.isEmpty(mapForm.get("row").get(0))) {
            request.setRow(Integer.parseInt(mapForm.get("row").get(0)));
        } else {
            // row defaults to 5 when it is absent or empty.
            request.setRow(5);
        }

        if (Objects.nonNull(mapForm.get("unit_min")) && !StringUtils.isEmpty(mapForm.get("unit_min").get(0))) {
            // The value is parsed as a double and clamped to at least 0. The stored text is the
            // double's string form, so "3" becomes "3.0" and "-2" becomes "0.0".
            request.setUnitMin(String.valueOf(Math.max(Double.parseDouble(mapForm.get("unit_min").get(0)), 0)));
        }

        if (Objects.nonNull(mapForm.get("unit_max")) && !StringUtils.isEmpty(mapForm.get("unit_max").get(0))) {
            // unit_max is clamped to at least 1, so "0.5" becomes "1.0" and "4" becomes "4.0".
            request.setUnitMax(String.valueOf(Math.max(Double.parseDouble(mapForm.get("unit_max").get(0)), 1)));
        }
        // unit_count is applied after unit_min and unit_max, so it overwrites both when present.
        if (Objects.nonNull(mapForm.get("unit_count")) && !StringUtils.isEmpty(mapForm.get("unit_count").get(0))) {
            request.setUnitCount(mapForm.get("unit_count").get(0));
            List<String> data = ReportHelper.rangeParser(request.getUnitCount());
            if (CollectionUtils.isEmpty(data)) {
                // An empty parse result is the only case that raises the localized
                // BadRequestException. The message key comes from the user's bundle.
                throw new BadRequestException(bundle.getString("invalid_range_parser"));
            }
            // The first two parsed values are read as ints, so the bounds are stored without ".0".
            // A parsed ["-3", "7"] gives a min of "0" and a max of "7". The parsed list needs at
            // least two entries, because index 1 is read.
            request.setUnitMin(String.valueOf(Math.max(Integer.parseInt(data.get(0)), 0)));
            request.setUnitMax(String.valueOf(Math.max(Integer.parseInt(data.get(1)), 1)));
        }

        // Recipient user ids are read whether or not subscribers is set, unlike the user[] filter
        // above.
        if (Objects.nonNull(mapForm.get("user2send[]")) && !StringUtils.isEmpty(mapForm.get("user2send[]").get(0))) {

            List<Integer> userIdList = new ArrayList<>();
            for (int i = 0; i < mapForm.get("user2send[]").size(); i++) {
                userIdList.add(Integer.parseInt(mapForm.get("user2send[]").get(i)));
            }
            request.setSendUsers(userIdList);
        }
        // Any field not covered above keeps whatever value DeviceListReportRequest gives it on
        // construction.
        return request;
    }
}
