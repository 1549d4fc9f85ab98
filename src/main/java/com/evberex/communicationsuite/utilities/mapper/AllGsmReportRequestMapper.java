/*
 * Turns the flat string map of an HTTP report request into a fully populated AllGsmLinesRequest,
 * starting from what the base mapper builds and then parsing this report's own filters: search
 * text, number lists, operators, line types, three independent date windows (t1, t2, t3), on/off
 * and status flags, numeric range filters and a limit-policy list. Each date window is resolved in
 * a fixed order: the offset fields are parsed first, then explicit dates, then delta and unit, and
 * only then the date type, which can derive dates from the fields already parsed. Validation
 * failures and parse errors all surface as a BadRequestException whose message comes from the
 * "messages" resource bundle in the current user's locale. Finally, the result may be replaced by
 * the base class's merge with a favourite report request.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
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
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring component that specialises the generic report mapper for the all-GSM-lines report,
 * mapping a Map<String, String> of request parameters to an AllGsmLinesRequest.
 */
@Component
public class AllGsmReportRequestMapper
  extends BaseReportRequestMapper<AllGsmLinesRequest, Map<String, String>> {
  /**
   * Hands the permission, misc and favourite-report services straight to the base mapper; this
   * class keeps no fields of its own.
   */
  public AllGsmReportRequestMapper(IPermissionsService permissionsService,
    MiscService miscService,
    IFavouriteReportService favouriteReportService) {
    super(permissionsService, miscService, favouriteReportService);
  }

  /**
   * Map the incoming map (http requestMap) to custom java model
   * @param mapForm requestMap of an HTTP request
   * @return Method returns a custom java model
   */
  @Override
  public AllGsmLinesRequest map(Map<String, String> mapForm)
    throws BadRequestException {
    // The bundle is resolved before the try block so that the outer catch can still build a
    // localised error message.
    ResourceBundle bundle = null;
    // With a request context, the bundle follows the user's locale string; without one, as in a
    // call outside a user request, it falls back to English.
    if (ContextManager.get() != null) {
      User user = ContextManager.get().getUser();
      bundle =
        ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    } else {
      bundle = ResourceBundle.getBundle("messages", new Locale("en"));
    }
    // The base mapper supplies the starting request object, including the alignStart,
    // excludeLastPeriod and favourite-report values that are read later in this method.
    AllGsmLinesRequest request = super.map(mapForm);
    // Any Exception thrown inside this block, such as a NumberFormatException from parseInt or an
    // index error from a malformed date range, is replaced by the catch at the end with a new
    // BadRequestException carrying the Invalid_Request message.
    try {
      if (Objects.nonNull(mapForm.get("find")) &&
        StringUtils.hasLength(mapForm.get("find"))) {
        // The search text has every "--", ";" and "'" removed, so "ab--c'd;" becomes "abcd". A
        // missing or empty "find" leaves the search text untouched.
        request.setSearchText(
          mapForm
            .get("find")
            .replace("--", "")
            .replace(";", "")
            .replace("'", ""));
      }

      // Only null is checked here, not emptiness. "123,456" yields ["123", "456"] without
      // trimming, and an empty value yields a list holding one empty string, because "".split(",")
      // returns [""].
      if (Objects.nonNull(mapForm.get("full_number"))) {
        String[] splittedFullNumberList = String
          .valueOf(mapForm.get("full_number"))
          .split(",");
        List<String> fullNumberList = new ArrayList<>(
          Arrays.asList(splittedFullNumberList));
        request.setTelNumbers(fullNumberList);
      }

      // Each comma-separated number is escaped first and only afterwards has "*" mapped to "%" and
      // "?" mapped to "_". Because of that order, the characters introduced here are not touched
      // by escapeString.
      if (Objects.nonNull(mapForm.get("gsm_no")) &&
        StringUtils.hasLength(mapForm.get("gsm_no"))) {
        String[] splitGsmNo = mapForm.get("gsm_no").split(",");
        List<String> lineGsmNo = new ArrayList<>();
        for (String gsmNo : splitGsmNo) {
          gsmNo = ReportUtility.escapeString(gsmNo);
          // Example, assuming escapeString leaves the characters alone: "0555*12?" becomes
          // "0555%12_".
          gsmNo = gsmNo.replace("*", "%");
          gsmNo = gsmNo.replace("?", "_");
          lineGsmNo.add(gsmNo);
        }
        request.setGsmNo(lineGsmNo);
      }

      // Operators are stripped of surrounding whitespace and gathered into a mutable ArrayList, so
      // "A, B" becomes ["A", "B"].
      if (Objects.nonNull(mapForm.get("operator")) &&
        StringUtils.hasLength(mapForm.get("operator"))) {
        request.setOperators(
          Arrays
            .stream(mapForm.get("operator").split(","))
            .map(String::strip)
            .collect(Collectors.toCollection(ArrayList::new)));
      }

      if (
        Objects.nonNull(mapForm.get("line_type")) &&
        StringUtils.hasLength(mapForm.get("line_type"))
      ) {
        // Each line type is stripped, escaped and parsed as an int, and one non-numeric entry
        // fails the whole request through the outer catch. Stream.toList() returns an unmodifiable
        // list, so it is copied into an ArrayList.
        request.setLineType(
          new ArrayList<>(
            Arrays
              .stream(mapForm.get("line_type").split(","))
              .map(String::strip)
              .map(ReportUtility::escapeString)
              .map(Integer::parseInt)
              .toList()));
      }

      // The start/end type, delta and unit fields of all three windows are parsed before any
      // date-type block, because those blocks read them back from the request to build
      // DateRangeParams. A present but empty value throws NumberFormatException, since only null
      // is checked.
      if (Objects.nonNull(mapForm.get("t1_start_type"))) {
        request.setT1StartType(
          Integer.parseInt(
            String.valueOf(mapForm.get("t1_start_type"))));
      }

      if (Objects.nonNull(mapForm.get("t1_end_type"))) {
        request.setT1EndType(
          Integer.parseInt(String.valueOf(mapForm.get("t1_end_type"))));
      }

      if (Objects.nonNull(mapForm.get("t1_start_delta"))) {
        request.setT1StartDelta(
          Integer.parseInt(
            String.valueOf(mapForm.get("t1_start_delta"))));
      }

      if (Objects.nonNull(mapForm.get("t1_end_delta"))) {
        request.setT1EndDelta(
          Integer.parseInt(String.valueOf(mapForm.get("t1_end_delta"))));
      }

      if (Objects.nonNull(mapForm.get("t1_start_unit"))) {
        request.setT1StartUnit(
          Integer.parseInt(String.valueOf(mapForm.get("t1_start_unit"))));
      }

      if (Objects.nonNull(mapForm.get("t1_end_unit"))) {
        request.setT1EndUnit(
          Integer.parseInt(String.valueOf(mapForm.get("t1_end_unit"))));
      }

      // Same offset parsing as for t1, but stored on the t2 window, whose date type block further
      // down reads these values.
      if (Objects.nonNull(mapForm.get("t2_start_type"))) {
        request.setT2StartType(
          Integer.parseInt(
            String.valueOf(mapForm.get("t2_start_type"))));
      }

      if (Objects.nonNull(mapForm.get("t2_end_type"))) {
        request.setT2EndType(
          Integer.parseInt(String.valueOf(mapForm.get("t2_end_type"))));
      }

      if (Objects.nonNull(mapForm.get("t2_start_delta"))) {
        request.setT2StartDelta(
          Integer.parseInt(
            String.valueOf(mapForm.get("t2_start_delta"))));
      }

      if (Objects.nonNull(mapForm.get("t2_end_delta"))) {
        request.setT2EndDelta(
          Integer.parseInt(String.valueOf(mapForm.get("t2_end_delta"))));
      }

      if (Objects.nonNull(mapForm.get("t2_start_unit"))) {
        request.setT2StartUnit(
          Integer.parseInt(String.valueOf(mapForm.get("t2_start_unit"))));
      }

      if (Objects.nonNull(mapForm.get("t2_end_unit"))) {
        request.setT2EndUnit(
          Integer.parseInt(String.valueOf(mapForm.get("t2_end_unit"))));
      }

      // Offsets for the third window, parsed here so the t3 date-type block can use them.
      if (Objects.nonNull(mapForm.get("t3_start_type"))) {
        request.setT3StartType(
          Integer.parseInt(
            String.valueOf(mapForm.get("t3_start_type"))));
      }

      if (Objects.nonNull(mapForm.get("t3_end_type"))) {
        request.setT3EndType(
          Integer.parseInt(String.valueOf(mapForm.get("t3_end_type"))));
      }

      if (Objects.nonNull(mapForm.get("t3_start_delta"))) {
        request.setT3StartDelta(
          Integer.parseInt(
            String.valueOf(mapForm.get("t3_start_delta"))));
      }

      if (Objects.nonNull(mapForm.get("t3_end_delta"))) {
        request.setT3EndDelta(
          Integer.parseInt(String.valueOf(mapForm.get("t3_end_delta"))));
      }

      if (Objects.nonNull(mapForm.get("t3_start_unit"))) {
        request.setT3StartUnit(
          Integer.parseInt(String.valueOf(mapForm.get("t3_start_unit"))));
      }

      if (Objects.nonNull(mapForm.get("t3_end_unit"))) {
        request.setT3EndUnit(
          Integer.parseInt(String.valueOf(mapForm.get("t3_end_unit"))));
      }

      // Explicit dates are used only when both ends are present. They are padded to cover whole
      // days, so a value X becomes "X 00:00:00" for the start and "X 23:59:59" for the end.
      if (
        Objects.nonNull(mapForm.get("t1_date_start")) &&
        Objects.nonNull(mapForm.get("t1_date_end"))
      ) {
        request.setT1DateStart(
          String
            .valueOf(mapForm.get("t1_date_start"))
            .concat(" 00:00:00"));
        request.setT1DateEnd(
          String
            .valueOf(mapForm.get("t1_date_end"))
            .concat(" 23:59:59"));
      } else {
        // When only one end, or neither, is supplied, both are cleared. This is what lets the
        // date-type block below see null and compute the window itself.
        request.setT1DateStart(null);
        request.setT1DateEnd(null);
      }

      // Delta and time unit must be parsed before the date type, because the derived range uses
      // them only when both are non-null.
      if (Objects.nonNull(mapForm.get("t1_delta_parameter"))) {
        request.setT1DeltaParameter(
          Integer.parseInt(
            String.valueOf(mapForm.get("t1_delta_parameter"))));
      }

      if (Objects.nonNull(mapForm.get("t1_time_unit"))) {
        request.setT1TimeUnit(
          Integer.parseInt(
            String.valueOf(mapForm.get("t1_time_unit"))));
      }

      // A supplied date type only drives date calculation when no explicit dates were set above,
      // so explicit dates always take precedence over derived ones.
      if (Objects.nonNull(mapForm.get("t1_date_type"))) {
        request.setT1DateType(
          Integer.parseInt(
            String.valueOf(mapForm.get("t1_date_type"))));
        if (
          Objects.isNull(request.getT1DateStart()) &&
          Objects.isNull(request.getT1DateEnd())
        ) {
          DateRange dates;
          // Both delta and unit must be present to pass them on. If either one is missing, both
          // are passed as null and only the date type and offset fields feed ReportHelper.
          if (
            Objects.nonNull(request.getT1TimeUnit()) &&
            Objects.nonNull(request.getT1DeltaParameter())
          ) {
            DateRangeParams params = new DateRangeParams(
              request.getT1DateType(),
              null,
              null,
              request.getT1DeltaParameter(),
              request.getT1TimeUnit(),
              request.getT1StartType(),
              request.getT1EndType(),
              request.getT1StartDelta(),
              request.getT1EndDelta(),
              request.getT1StartUnit(),
              request.getT1EndUnit(),
              request.getAlignStart(),
              request.getExcludeLastPeriod(),
              false,
              false
            );
            // ReportHelper turns the date type, delta, unit and start/end offsets into a concrete
            // start and end, which replace the nulls left by the explicit-date step.
            dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
          } else {
            DateRangeParams params = new DateRangeParams(
              request.getT1DateType(),
              null,
              null,
              null,
              null,
              request.getT1StartType(),
              request.getT1EndType(),
              request.getT1StartDelta(),
              request.getT1EndDelta(),
              request.getT1StartUnit(),
              request.getT1EndUnit(),
              request.getAlignStart(),
              request.getExcludeLastPeriod(),
              false,
              false
            );
            dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
          }

          request.setT1DateStart(dates.getStartDate());
          request.setT1DateEnd(dates.getEndDate());
        }
      } else {
        // Without a date type parameter the window falls back to type 8, and no dates are computed
        // for it.
        request.setT1DateType(8);
      }

      // Parses a comma-separated list of "start/end" pairs into DateRange objects, each padded to
      // whole days. For example "A/B, C/D" gives two ranges, the second starting at "C 00:00:00".
      // An entry without "/" makes index 1 out of bounds, which the outer catch turns into
      // Invalid_Request.
      if (Objects.nonNull(mapForm.get("t1_date_ranges"))) {
        List<DateRange> dateRangeList = new ArrayList<>();
        String[] dateRanges = String
          .valueOf(mapForm.get("t1_date_ranges"))
          .split(",");
        for (int i = 0; i < dateRanges.length; i++) {
          DateRange dateRange = new DateRange();
          // Both halves are trimmed before padding, so spaces around "/" or after commas do not
          // end up in the stored dates.
          dateRange.setStartDate(
            dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
          dateRange.setEndDate(
            dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));

          dateRangeList.add(dateRange);
        }
        request.setT1DateRanges(dateRangeList);
      }

      // The second window is resolved in the same order as t1: explicit dates, then delta and
      // unit, then date type. Moving these blocks apart would break the derived-date logic.
      if (
        Objects.nonNull(mapForm.get("t2_date_start")) &&
        Objects.nonNull(mapForm.get("t2_date_end"))
      ) {
        request.setT2DateStart(
          String
            .valueOf(mapForm.get("t2_date_start"))
            .concat(" 00:00:00"));
        request.setT2DateEnd(
          String
            .valueOf(mapForm.get("t2_date_end"))
            .concat(" 23:59:59"));
      } else {
        request.setT2DateStart(null);
        request.setT2DateEnd(null);
      }

      if (Objects.nonNull(mapForm.get("t2_delta_parameter"))) {
        request.setT2DeltaParameter(
          Integer.parseInt(
            String.valueOf(mapForm.get("t2_delta_parameter"))));
      }

      if (Objects.nonNull(mapForm.get("t2_time_unit"))) {
        request.setT2TimeUnit(
          Integer.parseInt(
            String.valueOf(mapForm.get("t2_time_unit"))));
      }

      if (Objects.nonNull(mapForm.get("t2_date_type"))) {
        request.setT2DateType(
          Integer.parseInt(
            String.valueOf(mapForm.get("t2_date_type"))));

        // Dates are derived only when neither explicit t2 date survived the step above.
        if (
          Objects.isNull(request.getT2DateStart()) &&
          Objects.isNull(request.getT2DateEnd())
        ) {
          DateRange dates;
          if (
            Objects.nonNull(request.getT2TimeUnit()) &&
            Objects.nonNull(request.getT2DeltaParameter())
          ) {
            DateRangeParams params = new DateRangeParams(
              request.getT2DateType(),
              null,
              null,
              request.getT2DeltaParameter(),
              request.getT2TimeUnit(),
              request.getT2StartType(),
              request.getT2EndType(),
              request.getT2StartDelta(),
              request.getT2EndDelta(),
              request.getT2StartUnit(),
              request.getT2EndUnit(),
              request.getAlignStart(),
              request.getExcludeLastPeriod(),
              false,
              false
            );
            dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
          } else {
            DateRangeParams params = new DateRangeParams(
              request.getT2DateType(),
              null,
              null,
              null,
              null,
              request.getT2StartType(),
              request.getT2EndType(),
              request.getT2StartDelta(),
              request.getT2EndDelta(),
              request.getT2StartUnit(),
              request.getT2EndUnit(),
              request.getAlignStart(),
              request.getExcludeLastPeriod(),
              false,
              false
            );
            dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
          }

          request.setT2DateStart(dates.getStartDate());
          request.setT2DateEnd(dates.getEndDate());
        }
      } else {
        // An absent t2 date type defaults to 8, as for t1.
        request.setT2DateType(8);
      }

      // Extra t2 ranges use the same "start/end" comma-separated format and whole-day padding.
      if (Objects.nonNull(mapForm.get("t2_date_ranges"))) {
        List<DateRange> dateRangeList = new ArrayList<>();
        String[] dateRanges = String
          .valueOf(mapForm.get("t2_date_ranges"))
          .split(",");
        for (int i = 0; i < dateRanges.length; i++) {
          DateRange dateRange = new DateRange();
          dateRange.setStartDate(
            dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
          dateRange.setEndDate(
            dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));

          dateRangeList.add(dateRange);
        }
        request.setT2DateRanges(dateRangeList);
      }

      // The third window repeats the same pattern. Its offsets were parsed near the top of the try
      // block.
      if (
        Objects.nonNull(mapForm.get("t3_date_start")) &&
        Objects.nonNull(mapForm.get("t3_date_end"))
      ) {
        request.setT3DateStart(
          String
            .valueOf(mapForm.get("t3_date_start"))
            .concat(" 00:00:00"));
        request.setT3DateEnd(
          String
            .valueOf(mapForm.get("t3_date_end"))
            .concat(" 23:59:59"));
      } else {
        request.setT3DateStart(null);
        request.setT3DateEnd(null);
      }

      if (Objects.nonNull(mapForm.get("t3_delta_parameter"))) {
        request.setT3DeltaParameter(
          Integer.parseInt(
            String.valueOf(mapForm.get("t3_delta_parameter"))));
      }

      if (Objects.nonNull(mapForm.get("t3_time_unit"))) {
        request.setT3TimeUnit(
          Integer.parseInt(
            String.valueOf(mapForm.get("t3_time_unit"))));
      }

      if (Objects.nonNull(mapForm.get("t3_date_type"))) {
        request.setT3DateType(
          Integer.parseInt(
            String.valueOf(mapForm.get("t3_date_type"))));

        // The t3 range is derived only when no explicit t3 dates were given.
        if (
          Objects.isNull(request.getT3DateStart()) &&
          Objects.isNull(request.getT3DateEnd())
        ) {
          DateRange dates;
          if (
            Objects.nonNull(request.getT3TimeUnit()) &&
            Objects.nonNull(request.getT3DeltaParameter())
          ) {
            DateRangeParams params = new DateRangeParams(
              request.getT3DateType(),
              null,
              null,
              request.getT3DeltaParameter(),
              request.getT3TimeUnit(),
              request.getT3StartType(),
              request.getT3EndType(),
              request.getT3StartDelta(),
              request.getT3EndDelta(),
              request.getT3StartUnit(),
              request.getT3EndUnit(),
              request.getAlignStart(),
              request.getExcludeLastPeriod(),
              false,
              false
            );
            dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
          } else {
            DateRangeParams params = new DateRangeParams(
              request.getT3DateType(),
              null,
              null,
              null,
              null,
              request.getT3StartType(),
              request.getT3EndType(),
              request.getT3StartDelta(),
              request.getT3EndDelta(),
              request.getT3StartUnit(),
              request.getT3EndUnit(),
              request.getAlignStart(),
              request.getExcludeLastPeriod(),
              false,
              false
            );
            dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
          }

          request.setT3DateStart(dates.getStartDate());
          request.setT3DateEnd(dates.getEndDate());
        }
      } else {
        request.setT3DateType(8);
      }

      // The t3 date-range list follows the same format and failure behaviour as t1's.
      if (Objects.nonNull(mapForm.get("t3_date_ranges"))) {
        List<DateRange> dateRangeList = new ArrayList<>();
        String[] dateRanges = String
          .valueOf(mapForm.get("t3_date_ranges"))
          .split(",");
        for (int i = 0; i < dateRanges.length; i++) {
          DateRange dateRange = new DateRange();
          dateRange.setStartDate(
            dateRanges[i].split("/")[0].trim().concat(" 00:00:00"));
          dateRange.setEndDate(
            dateRanges[i].split("/")[1].trim().concat(" 23:59:59"));

          dateRangeList.add(dateRange);
        }
        request.setT3DateRanges(dateRangeList);
      }

      // Only a trimmed value of exactly "1" switches history on. Any other value leaves the flag
      // as the base mapper left it and never sets it to false.
      if (
        Objects.nonNull(mapForm.get("show_history")) &&
        StringUtils.hasLength(mapForm.get("show_history")) &&
        (mapForm.get("show_history").trim()).equals("1")
      ) request.setShowHistory(Boolean.TRUE);

      // Status accepts only 0 or 1, and a non-integer fails in parseInt.
      if (
        Objects.nonNull(mapForm.get("status")) &&
        StringUtils.hasLength(mapForm.get("status"))
      ) {
        int status = Integer.parseInt(mapForm.get("status"));
        if (status == 1 || status == 0) {
          request.setStatus(status);
        } else {
          // Even this explicit rejection is caught by the outer catch and rethrown as a fresh
          // BadRequestException.
          throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
      }

      // Range filter input has three cases. A lone "-" requests the null-value flag, any other
      // string containing "-" is rejected, and the rest must consist only of digits, "<", ">" and
      // ":" before ReportHelper.rangeParser splits it.
      if (Objects.nonNull(mapForm.get("min_data")) && StringUtils.hasLength(mapForm.get("min_data"))) {
        String valueStr = mapForm.get("min_data").trim();
        if ("-".equals(valueStr)) {
          request.setMinDataNull(true);
        } else {
          // The lone "-" case is checked first, so this rejects only strings that contain a minus
          // sign alongside other characters.
          if (valueStr.contains("-")) {
            // Negative numbers are not allowed
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          // The whitelist leaves out ".", so "10:20" or ">5" pass while "1.5" is rejected.
          if (!valueStr.matches("^[0-9<>:]+$")) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          // The parsed range must have at least two elements, the minimum first and the maximum
          // second. An empty list is rejected just below, and a one-element list fails at get(1)
          // and ends in the outer catch.
          List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString(valueStr));
          if (range.size() != 0) {
            validateNotNegative(range.get(0), bundle);
            validateNotNegative(range.get(1), bundle);
            request.setMinDataMin(range.get(0));
            request.setMinDataMax(range.get(1));
          } else {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
        }
      }

      // The maximum-data filter follows the same "-" / whitelist / rangeParser rules as min_data,
      // storing its bounds in the max-data fields.
      if (Objects.nonNull(mapForm.get("max_data")) && StringUtils.hasLength(mapForm.get("max_data"))) {
        String valueStr = mapForm.get("max_data").trim();
        if ("-".equals(valueStr)) {
          request.setMaxDataNull(true);
        } else {
          if (valueStr.contains("-")) {
            // Negative numbers are not allowed
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          if (!valueStr.matches("^[0-9<>:]+$")) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString(valueStr));
          if (range.size() != 0) {
            validateNotNegative(range.get(0), bundle);
            validateNotNegative(range.get(1), bundle);
            request.setMaxDataMin(range.get(0));
            request.setMaxDataMax(range.get(1));
          } else {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
        }
      }

      // The data-limit filter uses the same three-case parsing. A lone "-" sets the data-limit
      // null flag instead of bounds.
      if (Objects.nonNull(mapForm.get("data_limit")) && StringUtils.hasLength(mapForm.get("data_limit"))) {
        String valueStr = mapForm.get("data_limit").trim();
        if ("-".equals(valueStr)) {
          request.setDataLimitNull(true);
        } else {
          if (valueStr.contains("-")) {
            // Negative numbers are not allowed
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          if (!valueStr.matches("^[0-9<>:]+$")) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString((valueStr)));
          if (range.size() != 0) {
            validateNotNegative(range.get(0), bundle);
            validateNotNegative(range.get(1), bundle);
            request.setDataLimitMin(range.get(0));
            request.setDataLimitMax(range.get(1));
          } else {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
        }
      }

      // The voice-limit filter uses the same parsing and validation as the other range filters,
      // and also rejects negatives before the pattern check.
      if (
        Objects.nonNull(mapForm.get("voice_limit")) &&
        StringUtils.hasLength(mapForm.get("voice_limit"))
      ) {
        String valueStr = mapForm.get("voice_limit").trim();
        if ("-".equals(valueStr)) {
          request.setVoiceLimitNull(true);
        } else {
          if (valueStr.contains("-")) {
            // Negative numbers are not allowed
            throw new BadRequestException(
              bundle.getString("Invalid_parameter_set")
            );
          }
          if (!valueStr.matches("^[0-9<>:]+$")) {
            throw new BadRequestException(
              bundle.getString("Invalid_parameter_set")
            );
          }
          List<String> range = ReportHelper.rangeParser(
            ReportUtility.escapeString((valueStr))
          );
          if (range.size() != 0) {
            validateNotNegative(range.get(0), bundle);
            validateNotNegative(range.get(1), bundle);
            request.setVoiceLimitMin(range.get(0));
            request.setVoiceLimitMax(range.get(1));
          } else {
            throw new BadRequestException(
              bundle.getString("Invalid_parameter_set")
            );
          }
        }
      }

      // The domestic-cost-limit filter follows the same rules. Because "." is not in the
      // whitelist, only whole-number bounds get through.
      if (
        Objects.nonNull(mapForm.get("domestic_cost_limit")) &&
        StringUtils.hasLength(mapForm.get("domestic_cost_limit"))
      ) {
        String valueStr = mapForm.get("domestic_cost_limit").trim();
        if ("-".equals(valueStr)) {
          request.setDomesticCostLimitNull(true);
        } else {
          if (valueStr.contains("-")) {
            // Negative numbers are not allowed
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          if (!valueStr.matches("^[0-9<>:]+$")) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
          List<String> range = ReportHelper.rangeParser(ReportUtility.escapeString(valueStr));
          if (range.size() != 0) {
            validateNotNegative(range.get(0), bundle);
            validateNotNegative(range.get(1), bundle);
            request.setDomesticCostLimitMin(range.get(0));
            request.setDomesticCostLimitMax(range.get(1));
          } else {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
          }
        }
      }

      // Notes are separated by "|", which must be escaped because split takes a regular
      // expression. "a|b" gives ["a", "b"], and entries are not trimmed.
      if (
        Objects.nonNull(mapForm.get("gsm_notes")) &&
        StringUtils.hasLength(mapForm.get("gsm_notes"))
      ) {
        request.setGsmNotes(
          new ArrayList<>(
            Arrays.asList(mapForm.get("gsm_notes").split("\\|"))));
      }

      // hasLength below covers both a missing and an empty parameter.
      String limitPolicyStr = mapForm.get("data_limit_policy");

      if (StringUtils.hasLength(limitPolicyStr)) {
        // Only the tokens -1, 0, 1 and 2 are kept after trimming, and others are dropped silently
        // instead of failing. "1, 5 ,-1" yields [1, -1].
        List<Integer> limitPolicies = Arrays
          .stream(limitPolicyStr.split(","))
          .map(String::trim)
          .filter(
            val -> "-1".equals(val) || "0".equals(val) || "1".equals(val) ||
              "2".equals(val))
          .map(Integer::parseInt)
          .collect(Collectors.toList());

        // If no token survives the filter, the limit policy is left as it was instead of being set
        // to an empty list.
        if (!limitPolicies.isEmpty()) {
          request.setLimitPolicy(limitPolicies);
        }
      }

      // The base class merges any favourite report request carried on the request with the values
      // just parsed, using the runtime class of the request.
      AllGsmLinesRequest overriddenRequest = mergeRequests(
        request.getFavoriteReportRequest(),
        request,
        request.getClass()
      );

      // A null merge result keeps the request exactly as parsed here.
      if (Objects.nonNull(overriddenRequest)) request = overriddenRequest;

      return request;
    } catch (Exception e) {
      throw new BadRequestException(bundle.getString("Invalid_Request"));
    }
  }

  /**
   * Rejects a range bound that does not read as a non-negative number, reporting
   * Invalid_parameter_set. It is called only from map, for both bounds of every range filter.
   */
  private void validateNotNegative(
    String numberStr, ResourceBundle bundle
  ) throws BadRequestException {
    try {
      // Every character except digits and "." is removed before parsing, so ">10" reads as 10.0.
      // "<>" leaves an empty string and "1.2.3" leaves an invalid number, and both throw
      // NumberFormatException, caught just below. A null bound throws NullPointerException
      // instead, which is not caught here but reaches map's outer catch.
      float  value = Float.parseFloat(numberStr.replaceAll("[^0-9.]","") );
      if (value < 0f) {
        throw new BadRequestException(
          bundle.getString("Invalid_parameter_set")
        );
      }
    } catch (NumberFormatException e) {
      throw new BadRequestException(
        bundle.getString("Invalid_parameter_set")
      );
    }
  }
}
