/*
 * Turns a flat map of form values into a PbxReportNuxtRequest that describes two report periods,
 * t1 and t2. The base mapper fills the shared fields first. This class then parses each period's
 * integer settings, its explicit day bounds, its date type and its comma-separated list of date
 * ranges. When a period has a date type but no explicit bounds, ReportHelper computes them from
 * the settings parsed just before, so the order of the blocks matters. The result is merged with
 * the favourite-report request, and any exception raised during this parsing becomes a
 * BadRequestException with a localised message.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Pbx Report nuxt request mapper that actually map request to nuxt configuration request
 */
@Component
public class PbxReportNuxtRequestMapper extends BaseReportRequestMapper<PbxReportNuxtRequest, Map<String, String>> implements LoggerSupport
{
    /**
     * Only forwards the three services to the base mapper; this class keeps no fields of its own.
     */
    public PbxReportNuxtRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService,favouriteReportService);
    }

    /**
     * Returns the fully parsed request, or the merged one when mergeRequests gives a non-null
     * result; input that cannot be parsed ends in BadRequestException.
     */
    @Override
    public PbxReportNuxtRequest map(Map<String, String> mapForm) throws BadRequestException {
        // The bundle is resolved before the try block so that the catch block can always build its
        // message; the locale comes from the context user when a context exists, otherwise "en".
        ResourceBundle bundle = null;
        if(ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        }else{
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        // This call sits outside the try block, so exceptions from the base mapping propagate as
        // they are and are not replaced by the Invalid_Request message.
        PbxReportNuxtRequest request = super.map(mapForm);
        try {
            // Every numeric key uses the same pattern: a missing or empty value is skipped, so the
            // field keeps whatever super.map left there; otherwise Integer.parseInt runs, and a
            // value such as "2a" throws NumberFormatException, which the catch block turns into
            // BadRequestException.
            if (Objects.nonNull(mapForm.get("t1_start_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_type")))) {
                request.setT1StartType((Integer.parseInt(String.valueOf(mapForm.get("t1_start_type")))));
            }
            if (Objects.nonNull(mapForm.get("t1_end_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_end_type")))) {
                request.setT1EndType((Integer.parseInt(String.valueOf(mapForm.get("t1_end_type")))));
            }
            if (Objects.nonNull(mapForm.get("t1_start_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_delta")))) {
                request.setT1StartDelta((Integer.parseInt(String.valueOf(mapForm.get("t1_start_delta")))));
            }
            if (Objects.nonNull(mapForm.get("t1_end_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_end_delta")))) {
                request.setT1EndDelta((Integer.parseInt(String.valueOf(mapForm.get("t1_end_delta")))));
            }
            if (Objects.nonNull(mapForm.get("t1_start_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_start_unit")))) {
                request.setT1StartUnit((Integer.parseInt(String.valueOf(mapForm.get("t1_start_unit")))));
            }
            if (Objects.nonNull(mapForm.get("t1_end_unit")) && !StringUtils.isEmpty(String.valueOf(String.valueOf(mapForm.get("t1_end_unit"))))) {
                request.setT1EndUnit((Integer.parseInt(String.valueOf(mapForm.get("t1_end_unit")))));
            }
            if (Objects.nonNull(mapForm.get("t2_start_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_type")))) {
                request.setT2StartType((Integer.parseInt(String.valueOf(mapForm.get("t2_start_type")))));
            }
            if (Objects.nonNull(mapForm.get("t2_end_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_type")))) {
                request.setT2EndType((Integer.parseInt(String.valueOf(mapForm.get("t2_end_type")))));
            }
            if (Objects.nonNull(mapForm.get("t2_start_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_delta")))) {
                request.setT2StartDelta((Integer.parseInt(String.valueOf(mapForm.get("t2_start_delta")))));
            }
            if (Objects.nonNull(mapForm.get("t2_end_delta")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_delta")))) {
                request.setT2EndDelta((Integer.parseInt(String.valueOf(mapForm.get("t2_end_delta")))));
            }
            if (Objects.nonNull(mapForm.get("t2_start_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_start_unit")))) {
                request.setT2StartUnit((Integer.parseInt(String.valueOf(mapForm.get("t2_start_unit")))));
            }
            if (Objects.nonNull(mapForm.get("t2_end_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_end_unit")))) {
                request.setT2EndUnit((Integer.parseInt(String.valueOf(mapForm.get("t2_end_unit")))));
            }

            // Explicit bounds are used only when both ends are present and non-empty; each end is
            // widened to a whole day, so a value D becomes "D 00:00:00" for the start and "D
            // 23:59:59" for the end.
            if (Objects.nonNull(mapForm.get("t1_date_start")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_start"))) && Objects.nonNull(mapForm.get("t1_date_end")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_end")))) {
                request.setT1DateStart(String.valueOf(mapForm.get("t1_date_start")).concat(" 00:00:00"));
                request.setT1DateEnd(String.valueOf(mapForm.get("t1_date_end")).concat(" 23:59:59"));
            } else {
                // If only one end is given, both are cleared, which leaves them null so the
                // date-type block below can compute a range instead.
                request.setT1DateStart(null);
                request.setT1DateEnd(null);
            }

            // The delta parameter and time unit must be parsed before the date-type block, because
            // that block passes them to the range computation.
            if (Objects.nonNull(mapForm.get("t1_delta_parameter")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_delta_parameter")))) {
                request.setT1DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t1_delta_parameter"))));
            }
            if (Objects.nonNull(mapForm.get("t1_time_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_time_unit")))) {
                request.setT1TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t1_time_unit"))));
            }
            if (Objects.nonNull(mapForm.get("t1_date_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_type")))) {
                request.setT1DateType(Integer.parseInt(String.valueOf(mapForm.get("t1_date_type"))));
                // Because the block above sets both bounds or neither, this check is true exactly
                // when no usable explicit dates were supplied.
                if(Objects.isNull(request.getT1DateStart()) && Objects.isNull(request.getT1DateEnd())) {
                    DateRange dates = null;
                    // The delta and unit are passed only as a pair; if just one of them is set,
                    // both go to the helper as null, together with the start/end types, deltas and
                    // units parsed earlier and the request's align-start and exclude-last-period
                    // values.
                    if(Objects.nonNull(request.getT1TimeUnit()) && Objects.nonNull(request.getT1DeltaParameter())) {
                        DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null,
                                request.getT1DeltaParameter(), request.getT1TimeUnit(), request.getT1StartType(), request.getT1EndType(),
                                request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(),
                                request.getT1EndUnit(),  request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    } else {
                        DateRangeParams params = new DateRangeParams(request.getT1DateType(), null, null,
                                null, null, request.getT1StartType(), request.getT1EndType(),
                                request.getT1StartDelta(), request.getT1EndDelta(), request.getT1StartUnit(),
                                request.getT1EndUnit(),  request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                        dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                    }
                    // The computed start and end replace the nulls, so later code and the
                    // favourite merge see concrete bounds.
                    request.setT1DateStart(dates.getStartDate());
                    request.setT1DateEnd(dates.getEndDate());
                }
            } else {
                // Without a date type, the period falls back to type 8 and no range is computed
                // here; any explicit bounds set above stay in place.
                request.setT1DateType(new Integer(8));
            }

            // The value is a comma-separated list of "start/end" pairs, each trimmed and widened
            // to whole days; for example, "A/B, C/D" gives two ranges, A 00:00:00 to B 23:59:59
            // and C 00:00:00 to D 23:59:59. A pair without "/" raises an index exception, which
            // the catch block reports as a bad request.
            if (Objects.nonNull(mapForm.get("t1_date_ranges")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t1_date_ranges")))) {
                List<DateRange> dateRangeList = new ArrayList<>();
                final String[] dateRanges = String.valueOf(mapForm.get("t1_date_ranges")).split(",");
                for (int i = 0; i < dateRanges.length; i++) {
                    final DateRange dateRange = new DateRange();
                    dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                    dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                    dateRangeList.add(dateRange);
                }
                request.setT1DateRanges(dateRangeList);
            }

            // The second period follows the same both-or-neither rule as t1, and clearing the
            // bounds here lets its date-type block compute them.
            if (Objects.nonNull(mapForm.get("t2_date_start")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_start"))) && Objects.nonNull(mapForm.get("t2_date_end")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_end")))) {
                request.setT2DateStart(String.valueOf(mapForm.get("t2_date_start")).concat(" 00:00:00"));
                request.setT2DateEnd(String.valueOf(mapForm.get("t2_date_end")).concat(" 23:59:59"));
            } else {
                request.setT2DateStart(null);
                request.setT2DateEnd(null);
            }

            // As with t1, these two values must be in place before the t2 date-type block reads
            // them.
            if (Objects.nonNull(mapForm.get("t2_delta_parameter")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_delta_parameter")))) {
                request.setT2DeltaParameter(Integer.parseInt(String.valueOf(mapForm.get("t2_delta_parameter"))));
            }
            if (Objects.nonNull(mapForm.get("t2_time_unit")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_time_unit")))) {
                request.setT2TimeUnit(Integer.parseInt(String.valueOf(mapForm.get("t2_time_unit"))));
            }

            // Parsed like the other integers; neither date computation reads it, so its position
            // among the t2 blocks does not matter.
            if (Objects.nonNull(mapForm.get("top")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("top")))) {
                request.setTop(Integer.parseInt(String.valueOf(mapForm.get("top"))));
            }

            // This mirrors the t1 logic, but it uses the t2 start/end types, deltas and units
            // parsed at the top of the method. The align-start and exclude-last-period values are
            // the same request fields that t1 uses.
            if (Objects.nonNull(mapForm.get("t2_date_type")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_type")))) {
                request.setT2DateType(Integer.parseInt(String.valueOf(mapForm.get("t2_date_type"))));
                if(Objects.isNull(request.getT2DateStart()) && Objects.isNull(request.getT2DateEnd())) {
                    DateRange dates = null;
                // As with t1, the delta and unit reach the helper only when both are set;
                // otherwise both are passed as null.
                if(Objects.nonNull(request.getT2TimeUnit()) && Objects.nonNull(request.getT2DeltaParameter())){
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(),null, null,
                            request.getT2DeltaParameter(), request.getT2TimeUnit(), request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(),
                            request.getT2EndUnit(),  request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }else{
                    DateRangeParams params = new DateRangeParams(request.getT2DateType(),null, null,
                            null, null, request.getT2StartType(), request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(), request.getT2StartUnit(),
                            request.getT2EndUnit(),  request.getAlignStart(), request.getExcludeLastPeriod(), false, false);
                    dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
                }
                    request.setT2DateStart(dates.getStartDate());
                    request.setT2DateEnd(dates.getEndDate());
                }
            } else {
                // Same fallback as t1: date type 8 with no computed range.
                request.setT2DateType(new Integer(8));
            }

            // Parsed in the same "start/end" comma format as the t1 ranges, with the same
            // whole-day widening and the same failure on a pair that has no "/".
            if (Objects.nonNull(mapForm.get("t2_date_ranges")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("t2_date_ranges")))) {
                List<DateRange> dateRangeList = new ArrayList<>();
                final String[] dateRanges = String.valueOf(mapForm.get("t2_date_ranges")).split(",");
                for (int i = 0; i < dateRanges.length; i++) {
                    final DateRange dateRange = new DateRange();
                    dateRange.setStartDate(dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
                    dateRange.setEndDate(dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));
                    dateRangeList.add(dateRange);
                }
                request.setT2DateRanges(dateRangeList);
            }

            // The favourite request is taken from the request just built and combined with it;
            // only a non-null merge result replaces the parsed request.
            PbxReportNuxtRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
            if(Objects.nonNull(overriddenRequest)){
                request = overriddenRequest;
            }

            return request;

        } catch (Exception e) {
            // Every exception thrown inside the try block, whether a parse error, an index error
            // or a failure in date computation or merging, is reported as the same localised
            // Invalid_Request message.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
    }

}
