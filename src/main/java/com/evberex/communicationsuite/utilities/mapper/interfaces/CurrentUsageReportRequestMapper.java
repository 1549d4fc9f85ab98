/*
 * Turns a flat map of string form parameters into a CurrentUsageReportRequest. The inherited base
 * mapper fills the common fields first. map then reads the report-specific keys one by one: comma
 * lists, integer codes checked against fixed sets or ranges, JSON include/exclude arrays, and
 * per-channel range expressions for internet, SMS, voice and international usage. Range bounds
 * written as a bracketed index such as [2] are renamed into labels by four small private helpers.
 * The parsed request then goes through the base class's favourite-report merge. Any failure inside
 * that parsing step reaches the caller as a BadRequestException carrying the localized
 * Invalid_Request text.
 */
package com.evberex.communicationsuite.utilities.mapper.interfaces;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.BaseReportRequestMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
 * Registered as a Spring component so the container builds it and supplies the three services to
 * the constructor. The class declares no fields of its own, and every value produced while mapping
 * lives in locals of map.
 */
@Component
public class CurrentUsageReportRequestMapper extends BaseReportRequestMapper<CurrentUsageReportRequest, Map<String, String>> {

    /**
     * Only forwards the permissions, misc and favourite-report services to the base mapper, which
     * owns them. Nothing here keeps its own reference to them.
     */
    public CurrentUsageReportRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    /**
     * Parses report-specific keys into the request that super.map returns, each key only when it
     * is present and non-empty, so an absent key leaves that field as the base mapper left it.
     * Errors raised inside the try block, whether thrown here or coming from number parsing, JSON
     * parsing or list indexing, are all rethrown as one BadRequestException with the
     * Invalid_Request message. Errors from super.map and from the bundle lookup happen before the
     * try and pass through unchanged.
     */
    @Override
    public CurrentUsageReportRequest map(Map<String, String> mapForm) throws BadRequestException {
        // The message bundle is picked before any parsing starts, so every error text thrown below
        // is in the caller's language.
        ResourceBundle bundle;
        // When a context is bound, the current user's locale string builds the Locale.
        // ContextManager.get() is called once for the test and once more for the user.
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            // With no bound context, English messages are used.
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        // Runs outside the try block, so a BadRequestException from the base mapper keeps its own
        // message instead of being replaced by Invalid_Request.
        CurrentUsageReportRequest request = super.map(mapForm);
        // Everything from here to the merge is covered by one catch-all, so the order of the
        // checks below decides only which step fails first, never which message the caller sees.
        try {
            // StringUtils.hasLength is false for both null and "", so a missing key and an empty
            // value are treated alike and leave gsmNo unset.
            if (Objects.nonNull(mapForm.get("gsm_no")) && StringUtils.hasLength(mapForm.get("gsm_no"))) {
                // Entries are not stripped, unlike the integer lists below, so "555, 666" keeps
                // the leading space on its second entry.
                String[] splitGsmNo = mapForm.get("gsm_no").split(",");
                List<String> lineGsmNo = new ArrayList<>();
                for (String gsmNo : splitGsmNo) {
                    gsmNo = ReportUtility.escapeString(gsmNo);
                    // The substitution runs after escapeString, so the % and _ it introduces do
                    // not pass through that escaping. These are the wildcard characters of SQL
                    // LIKE patterns. For example "5551*" becomes "5551%" and "55?2" becomes
                    // "55_2".
                    gsmNo = gsmNo.replace("*", "%").replace("?", "_");
                    lineGsmNo.add(gsmNo);
                }
                request.setGsmNo(lineGsmNo);
            }
            // The value is stripped of surrounding whitespace before escaping, so " MB " is stored
            // as the escaped form of "MB".
            if (Objects.nonNull(mapForm.get("data_unit")) && StringUtils.hasLength(mapForm.get("data_unit"))) {
                request.setDataUnit(ReportUtility.escapeString(mapForm.get("data_unit").strip()));
            }
            // Any integer is accepted, with no range check. A non-numeric value raises
            // NumberFormatException, which the catch turns into Invalid_Request.
            if (Objects.nonNull(mapForm.get("forecast_window")) && StringUtils.hasLength(mapForm.get("forecast_window"))) {
                request.setForecastWindow(Integer.parseInt(mapForm.get("forecast_window")));
            }
            // Also parsed as a plain integer with no range check. Note that the form key is
            // stop_at_limit while the request field is stopLimit.
            if (Objects.nonNull(mapForm.get("stop_at_limit")) && StringUtils.hasLength(mapForm.get("stop_at_limit"))) {
                request.setStopLimit(Integer.parseInt(mapForm.get("stop_at_limit")));
            }
            // This key is camelCase, unlike most others, so a form sending data_recency is
            // silently ignored.
            if (StringUtils.hasLength(mapForm.get("dataRecency"))) {
                int dataRecency = Integer.parseInt(mapForm.get("dataRecency"));
                // Only 1, 2 and 3 pass. For example "0" or "4" is rejected, while "3" is stored.
                if (dataRecency < 1 || dataRecency > 3) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }
                request.setDataRecency(dataRecency);
            }
            // An integer status code, read only when the key is non-empty.
            if (Objects.nonNull(mapForm.get("status")) && StringUtils.hasLength(mapForm.get("status"))) {
                var status = Integer.parseInt(mapForm.get("status"));
                // The inclusive range is -1 to 4, so -1 is a valid code and 5 is rejected.
                if (status < -1 || status > 4) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                } else {
                    request.setStatus(status);
                }
            }
            // Each comma-separated entry is stripped, escaped, then parsed. There is no range
            // check on the codes.
            if (Objects.nonNull(mapForm.get("line_type")) && StringUtils.hasLength(mapForm.get("line_type"))) {
                // Stream.toList yields an unmodifiable list, so it is copied into an ArrayList to
                // give the request a list it can change later. The other list fields below are
                // copied the same way.
                request.setLineType(new ArrayList<>(Arrays.stream(mapForm.get("line_type").split(",")).map(String::strip).map(ReportUtility::escapeString).map(Integer::parseInt).toList()));
            }
            // Parsed like line_type, but every code must lie in 1 to 6.
            if (StringUtils.hasLength(mapForm.get("travel_status"))) {
                List<Integer> travelStatusList = Arrays.stream(mapForm.get("travel_status").split(",")).map(String::strip).map(ReportUtility::escapeString).map(Integer::parseInt).toList();
                // One bad entry rejects the whole value. "2, 5" is stored as [2, 5], while "2, 7"
                // fails on the 7.
                if (travelStatusList.stream().anyMatch(status -> status < 1 || status > 6)) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }
                request.setTravelStatus(new ArrayList<>(travelStatusList));
            }
            // Parsed like line_type, with no range check on the codes.
            if (StringUtils.hasLength(mapForm.get("roaming_type"))) {
                request.setRoamingType(new ArrayList<>(Arrays.stream(mapForm.get("roaming_type").split(",")).map(String::strip).map(ReportUtility::escapeString).map(Integer::parseInt).toList()));
            }
            // Expects a JSON array of objects. Each object may carry "include" and "exclude"
            // arrays whose elements are objects with an integer "id".
            if (Objects.nonNull(mapForm.get("currentTariffValues")) && StringUtils.hasLength(mapForm.get("currentTariffValues"))) {
                // A value that begins with % is treated as percent-encoded, since an encoded JSON
                // array starts with %5B, and it is decoded once as UTF-8. A raw value starting
                // with [ is used as it is.
                String currentTariffValuesString = mapForm.get("currentTariffValues").startsWith("%")
                        ? URLDecoder.decode(mapForm.get("currentTariffValues"), StandardCharsets.UTF_8)
                        : mapForm.get("currentTariffValues");
                // Malformed JSON throws a JSONException here, and the catch reports it as
                // Invalid_Request.
                JSONArray currentTariffValuesArray = new JSONArray(currentTariffValuesString);
                List<TariffeValue> currentTariffValuesList = new ArrayList<>();
                for (int i = 0; i < currentTariffValuesArray.length(); i++) {
                    // Every element must be a JSON object. A bare number in the outer array
                    // throws, which ends as Invalid_Request.
                    JSONObject tariffValueObj = currentTariffValuesArray.getJSONObject(i);
                    List<Integer> includes = new ArrayList<>();
                    List<Integer> excludes = new ArrayList<>();
                    if (tariffValueObj.has("include")) {
                        JSONArray includeArray = tariffValueObj.getJSONArray("include");
                        for (int j = 0; j < includeArray.length(); j++) {
                            JSONObject includeObj = includeArray.getJSONObject(j);
                            // Elements without an id are skipped, not rejected. A non-integer id
                            // makes getInt throw.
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
                    // An entry whose include and exclude lists both come out empty is dropped. For
                    // example [{"include":[{"id":3}]}] yields one value with includes [3] and
                    // excludes [], while [{"include":[{"name":"a"}]}] yields nothing.
                    if (!includes.isEmpty() || !excludes.isEmpty()) {
                        TariffeValue tariffValue = TariffeValue.builder().includes(includes).excludes(excludes).build();
                        currentTariffValuesList.add(tariffValue);
                    }
                }
                // The field is set only when at least one entry survived, so an input with no
                // usable ids leaves it as the base mapper left it.
                if (!currentTariffValuesList.isEmpty()) {
                    request.setCurrentTariffValues(currentTariffValuesList);
                }
            }
            // Parsed exactly like currentTariffValues: the same optional percent-decoding, the
            // same include/exclude id collection, and the same dropping of empty entries.
            if (Objects.nonNull(mapForm.get("currentPackageValues")) && StringUtils.hasLength(mapForm.get("currentPackageValues"))) {
                String currentPackageValuesString = mapForm.get("currentPackageValues").startsWith("%")
                        ? URLDecoder.decode(mapForm.get("currentPackageValues"), StandardCharsets.UTF_8)
                        : mapForm.get("currentPackageValues");
                JSONArray currentPackageValuesArray = new JSONArray(currentPackageValuesString);
                List<TariffeValue> currentPackageValuesList = new ArrayList<>();
                for (int i = 0; i < currentPackageValuesArray.length(); i++) {
                    JSONObject tariffValueObj = currentPackageValuesArray.getJSONObject(i);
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
                        TariffeValue tariffValue = TariffeValue.builder().includes(includes).excludes(excludes).build();
                        currentPackageValuesList.add(tariffValue);
                    }
                }
                if (!currentPackageValuesList.isEmpty()) {
                    request.setCurrentPackageValues(currentPackageValuesList);
                }
            }
            // Same layout as currentTariffValues, except that include elements may also carry an
            // integer "count". Those counts are collected and passed to the builder.
            if (Objects.nonNull(mapForm.get("tariffValues")) && StringUtils.hasLength(mapForm.get("tariffValues"))) {
                String tariffValuesString = mapForm.get("tariffValues").startsWith("%")
                        ? URLDecoder.decode(mapForm.get("tariffValues"), StandardCharsets.UTF_8)
                        : mapForm.get("tariffValues");
                JSONArray tariffValuesArray = new JSONArray(tariffValuesString);
                List<TariffeValue> tariffValuesList = new ArrayList<>();
                for (int i = 0; i < tariffValuesArray.length(); i++) {
                    JSONObject tariffValueObj = tariffValuesArray.getJSONObject(i);
                    List<Integer> includes = new ArrayList<>();
                    List<Integer> excludes = new ArrayList<>();
                    // Counts come only from include elements. The exclude side contributes ids
                    // alone.
                    List<Integer> counts = new ArrayList<>();
                    if (tariffValueObj.has("include")) {
                        JSONArray includeArray = tariffValueObj.getJSONArray("include");
                        for (int j = 0; j < includeArray.length(); j++) {
                            JSONObject includeObj = includeArray.getJSONObject(j);
                            // A count above 1 is refused when the same element has a positive id.
                            // For example {"id":5,"count":2} fails, while {"id":5,"count":1} and
                            // {"id":0,"count":3} pass. The IllegalArgumentException becomes
                            // Invalid_Request in the catch.
                            if (includeObj.has("id") && includeObj.getInt("id") > 0
                                    && includeObj.has("count") && includeObj.getInt("count") > 1) {
                                throw new IllegalArgumentException("Invalid Parameter");
                            }
                            if (includeObj.has("id")) {
                                includes.add(includeObj.getInt("id"));
                            }
                            // Counts are appended independently of ids, so includes and counts
                            // line up by position only when every include element has both keys.
                            if (includeObj.has("count")) {
                                counts.add(includeObj.getInt("count"));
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
                        // Unlike the two lists above, these entries also carry the collected
                        // counts. An entry is kept under the same non-empty rule.
                        TariffeValue tariffValue = TariffeValue.builder().includes(includes).excludes(excludes).count(counts).build();
                        tariffValuesList.add(tariffValue);
                    }
                }
                if (!tariffValuesList.isEmpty()) {
                    request.setTariffValues(tariffValuesList);
                }
            }
            // The same pattern repeats for seven internet, seven SMS, seven voice and seven
            // international keys, numbered 0 to 6. Only the target setters and the label helper
            // differ between them.
            if (Objects.nonNull(mapForm.get("internet-0")) && StringUtils.hasLength(mapForm.get("internet-0"))) {
                // The raw text is stored first, so the original expression stays on the request
                // next to the parsed bounds.
                request.setInt0(mapForm.get("internet-0"));
                // "x" in either case is stored unchanged into the X field, and no range parsing
                // happens. Both "x" and "X" take this branch, and the stored value keeps its case.
                if(request.getInt0().equalsIgnoreCase("x")) {
                    request.setInt0X(request.getInt0());
                }else {
                    // Every other value is escaped and split by ReportHelper.rangeParser. The
                    // first two elements of its result are read as the minimum and the maximum.
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt0()));
                    // An empty result raises a BadRequestException with Invalid_parameter_set, but
                    // the surrounding catch replaces it with Invalid_Request. A one-element result
                    // fails on get(1) in the same way.
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    // A bound written as a bare bracketed index is renamed through
                    // transformToIntLabel. For example "[0]" becomes "[TOTALUSAGEINT]" and "[2]"
                    // becomes "[INT2]". Any other bound is stored as returned.
                    request.setInt0Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    // The maximum follows the same renaming rule as the minimum.
                    request.setInt0Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            // Same handling as internet-0, writing the Int1 fields.
            if (Objects.nonNull(mapForm.get("internet-1")) && StringUtils.hasLength(mapForm.get("internet-1"))) {
                request.setInt1(mapForm.get("internet-1"));
                if(request.getInt1().equalsIgnoreCase("x")) {
                    request.setInt1X(request.getInt1());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt1()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setInt1Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    request.setInt1Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("internet-2")) && StringUtils.hasLength(mapForm.get("internet-2"))) {
                request.setInt2(mapForm.get("internet-2"));
                if(request.getInt2().equalsIgnoreCase("x")) {
                    request.setInt2X(request.getInt2());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt2()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setInt2Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    request.setInt2Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("internet-3")) && StringUtils.hasLength(mapForm.get("internet-3"))) {
                request.setInt3(mapForm.get("internet-3"));
                if(request.getInt3().equalsIgnoreCase("x")) {
                    request.setInt3X(request.getInt3());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt3()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setInt3Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    request.setInt3Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("internet-4")) && StringUtils.hasLength(mapForm.get("internet-4"))) {
                request.setInt4(mapForm.get("internet-4"));
                if(request.getInt4().equalsIgnoreCase("x")) {
                    request.setInt4X(request.getInt4());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt4()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setInt4Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    request.setInt4Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("internet-5")) && StringUtils.hasLength(mapForm.get("internet-5"))) {
                request.setInt5(mapForm.get("internet-5"));
                if(request.getInt5().equalsIgnoreCase("x")) {
                    request.setInt5X(request.getInt5());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt5()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setInt5Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    request.setInt5Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            // Last internet key. Bracketed bounds again become INT labels.
            if (Objects.nonNull(mapForm.get("internet-6")) && StringUtils.hasLength(mapForm.get("internet-6"))) {
                request.setInt6(mapForm.get("internet-6"));
                if(request.getInt6().equalsIgnoreCase("x")) {
                    request.setInt6X(request.getInt6());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getInt6()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setInt6Min(data.get(0).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(0)) : data.get(0));
                    request.setInt6Max(data.get(1).matches("\\[\\d+\\]") ? transformToIntLabel(data.get(1)) : data.get(1));
                }
            }
            // The SMS keys follow the internet pattern, but bracketed bounds go through
            // transformToSmsLabel. For example "[0]" becomes "[TOTALUSAGESMS]" and "[4]" becomes
            // "[SMS4]".
            if (Objects.nonNull(mapForm.get("sms-0")) && StringUtils.hasLength(mapForm.get("sms-0"))) {
                request.setSms0(mapForm.get("sms-0"));
                if(request.getSms0().equalsIgnoreCase("x")) {
                    request.setSms0X(request.getSms0());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms0()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms0Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms0Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("sms-1")) && StringUtils.hasLength(mapForm.get("sms-1"))) {
                request.setSms1(mapForm.get("sms-1"));
                if(request.getSms1().equalsIgnoreCase("x")) {
                    request.setSms1X(request.getSms1());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms1()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms1Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms1Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("sms-2")) && StringUtils.hasLength(mapForm.get("sms-2"))) {
                request.setSms2(mapForm.get("sms-2"));
                if(request.getSms2().equalsIgnoreCase("x")) {
                    request.setSms2X(request.getSms2());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms2()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms2Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms2Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("sms-3")) && StringUtils.hasLength(mapForm.get("sms-3"))) {
                request.setSms3(mapForm.get("sms-3"));
                if(request.getSms3().equalsIgnoreCase("x")) {
                    request.setSms3X(request.getSms3());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms3()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms3Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms3Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("sms-4")) && StringUtils.hasLength(mapForm.get("sms-4"))) {
                request.setSms4(mapForm.get("sms-4"));
                if(request.getSms4().equalsIgnoreCase("x")) {
                    request.setSms4X(request.getSms4());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms4()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms4Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms4Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("sms-5")) && StringUtils.hasLength(mapForm.get("sms-5"))) {
                request.setSms5(mapForm.get("sms-5"));
                if(request.getSms5().equalsIgnoreCase("x")) {
                    request.setSms5X(request.getSms5());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms5()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms5Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms5Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("sms-6")) && StringUtils.hasLength(mapForm.get("sms-6"))) {
                request.setSms6(mapForm.get("sms-6"));
                if(request.getSms6().equalsIgnoreCase("x")) {
                    request.setSms6X(request.getSms6());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getSms6()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setSms6Min(data.get(0).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(0)) : data.get(0));
                    request.setSms6Max(data.get(1).matches("\\[\\d+\\]") ? transformToSmsLabel(data.get(1)) : data.get(1));
                }
            }
            // The voice keys use transformToVoiceLabel. For example "[0]" becomes
            // "[TOTALUSAGEVOICE]" and "[1]" becomes "[VOICE1]".
            if (Objects.nonNull(mapForm.get("voice-0")) && StringUtils.hasLength(mapForm.get("voice-0"))) {
                request.setVoice0(mapForm.get("voice-0"));
                if(request.getVoice0().equalsIgnoreCase("x")) {
                    request.setVoice0X(request.getVoice0());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice0()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice0Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice0Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("voice-1")) && StringUtils.hasLength(mapForm.get("voice-1"))) {
                request.setVoice1(mapForm.get("voice-1"));
                if(request.getVoice1().equalsIgnoreCase("x")) {
                    request.setVoice1X(request.getVoice1());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice1()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice1Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice1Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("voice-2")) && StringUtils.hasLength(mapForm.get("voice-2"))) {
                request.setVoice2(mapForm.get("voice-2"));
                if(request.getVoice2().equalsIgnoreCase("x")) {
                    request.setVoice2X(request.getVoice2());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice2()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice2Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice2Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("voice-3")) && StringUtils.hasLength(mapForm.get("voice-3"))) {
                request.setVoice3(mapForm.get("voice-3"));
                if(request.getVoice3().equalsIgnoreCase("x")) {
                    request.setVoice3X(request.getVoice3());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice3()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice3Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice3Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("voice-4")) && StringUtils.hasLength(mapForm.get("voice-4"))) {
                request.setVoice4(mapForm.get("voice-4"));
                if(request.getVoice4().equalsIgnoreCase("x")) {
                    request.setVoice4X(request.getVoice4());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice4()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice4Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice4Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("voice-5")) && StringUtils.hasLength(mapForm.get("voice-5"))) {
                request.setVoice5(mapForm.get("voice-5"));
                if(request.getVoice5().equalsIgnoreCase("x")) {
                    request.setVoice5X(request.getVoice5());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice5()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice5Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice5Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("voice-6")) && StringUtils.hasLength(mapForm.get("voice-6"))) {
                request.setVoice6(mapForm.get("voice-6"));
                if(request.getVoice6().equalsIgnoreCase("x")) {
                    request.setVoice6X(request.getVoice6());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getVoice6()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setVoice6Min(data.get(0).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(0)) : data.get(0));
                    request.setVoice6Max(data.get(1).matches("\\[\\d+\\]") ? transformToVoiceLabel(data.get(1)) : data.get(1));
                }
            }
            // The international keys use transformToInternationalLabel. For example "[0]" becomes
            // "[TOTALUSAGEINTL]" and "[3]" becomes "[INTL3]".
            if (Objects.nonNull(mapForm.get("international-0")) && StringUtils.hasLength(mapForm.get("international-0"))) {
                request.setIntl0(mapForm.get("international-0"));
                if(request.getIntl0().equalsIgnoreCase("x")) {
                    request.setIntl0X(request.getIntl0());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl0()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl0Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)): data.get(0));
                    request.setIntl0Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("international-1")) && StringUtils.hasLength(mapForm.get("international-1"))) {
                request.setIntl1(mapForm.get("international-1"));
                if(request.getIntl1().equalsIgnoreCase("x")) {
                    request.setIntl1X(request.getIntl1());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl1()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl1Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)) : data.get(0));
                    request.setIntl1Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("international-2")) && StringUtils.hasLength(mapForm.get("international-2"))) {
                request.setIntl2(mapForm.get("international-2"));
                if(request.getIntl2().equalsIgnoreCase("x")) {
                    request.setIntl2X(request.getIntl2());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl2()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl2Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)) : data.get(0));
                    request.setIntl2Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("international-3")) && StringUtils.hasLength(mapForm.get("international-3"))) {
                request.setIntl3(mapForm.get("international-3"));
                if(request.getIntl3().equalsIgnoreCase("x")) {
                    request.setIntl3X(request.getIntl3());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl3()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl3Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)) : data.get(0));
                    request.setIntl3Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("international-4")) && StringUtils.hasLength(mapForm.get("international-4"))) {
                request.setIntl4(mapForm.get("international-4"));
                if(request.getIntl4().equalsIgnoreCase("x")) {
                    request.setIntl4X(request.getIntl4());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl4()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl4Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)) : data.get(0));
                    request.setIntl4Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            if (Objects.nonNull(mapForm.get("international-5")) && StringUtils.hasLength(mapForm.get("international-5"))) {
                request.setIntl5(mapForm.get("international-5"));
                if(request.getIntl5().equalsIgnoreCase("x")) {
                    request.setIntl5X(request.getIntl5());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl5()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl5Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)) : data.get(0));
                    request.setIntl5Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            // Last of the range keys. Everything after this concerns job filters, permanence flags
            // and notes.
            if (Objects.nonNull(mapForm.get("international-6")) && StringUtils.hasLength(mapForm.get("international-6"))) {
                request.setIntl6(mapForm.get("international-6"));
                if(request.getIntl6().equalsIgnoreCase("x")) {
                    request.setIntl6X(request.getIntl6());
                }else {
                    List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getIntl6()));
                    if(data.size() == 0) throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    request.setIntl6Min(data.get(0).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(0)) : data.get(0));
                    request.setIntl6Max(data.get(1).matches("\\[\\d+\\]") ? transformToInternationalLabel(data.get(1)) : data.get(1));
                }
            }
            // process_type and job_type are read only inside this block, so without a job_date
            // they are ignored even when sent.
            if (StringUtils.hasLength(mapForm.get("job_date"))) {
                List<Integer> validJobDates = List.of(1, 2, 3);
                // Unlike the lists above, entries are stripped but not escaped before parsing.
                // Duplicates are kept, so "1,1" passes and stores [1, 1].
                List<Integer> jobDates = Arrays.stream(mapForm.get("job_date").split(",")).map(String::strip).map(Integer::parseInt).toList();
                for (int jobDate : jobDates) {
                    if (!validJobDates.contains(jobDate)) {
                        throw new BadRequestException(bundle.getString("Invalid_Request"));
                    }
                }
                // Stored only after every entry has been checked against 1, 2 and 3.
                request.setJobDate(new ArrayList<>(jobDates));

                // A job_date requires a process_type. Without one, the whole request is refused.
                if (!StringUtils.hasLength(mapForm.get("process_type"))) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }
                List<Integer> validProcessTypes = List.of(0, 1, 2);
                List<Integer> processTypes = Arrays.stream(mapForm.get("process_type").split(",")).map(String::strip).map(Integer::parseInt).toList();
                // Code 0 must stand alone. "0" and "1,2" pass, while "0,1" is refused here before
                // the membership check. Either failure gives the same message.
                if (processTypes.contains(0) && processTypes.size() > 1) {
                    throw new BadRequestException(bundle.getString("Invalid_Request"));
                }
                for (int processType : processTypes) {
                    if (!validProcessTypes.contains(processType)) {
                        throw new BadRequestException(bundle.getString("Invalid_Request"));
                    }
                }
                // At this point every code is 0, 1 or 2, and a 0 is the only entry.
                request.setProcessType(new ArrayList<>(processTypes));

                // job_type stays optional even when job_date is present. Each code must be 1 or 2.
                if (StringUtils.hasLength(mapForm.get("job_type"))) {
                    List<Integer> validJobTypes = List.of(1, 2);
                    List<Integer> jobTypes = Arrays.stream(mapForm.get("job_type").split(",")).map(String::strip).map(Integer::parseInt).toList();
                    for (int jobType : jobTypes) {
                        if (!validJobTypes.contains(jobType)) {
                            throw new BadRequestException(bundle.getString("Invalid_Request"));
                        }
                    }
                    request.setJobType(new ArrayList<>(jobTypes));
                }
            }
            // Any integer is accepted, with no range check.
            if (Objects.nonNull(mapForm.get("permanent")) && StringUtils.hasLength(mapForm.get("permanent"))) {
                int permanent = Integer.parseInt(mapForm.get("permanent"));
                request.setPermanent(permanent);
            }
            // Read independently of permanent. Both may be set on the same request.
            if (Objects.nonNull(mapForm.get("exclude_permanent")) && StringUtils.hasLength(mapForm.get("exclude_permanent"))) {
                int excludePermanent = Integer.parseInt(mapForm.get("exclude_permanent"));
                request.setExcludePermanent(excludePermanent);
            }
            // Notes are kept verbatim, with no stripping or escaping.
            if (Objects.nonNull(mapForm.get("gsm_notes")) && StringUtils.hasLength(mapForm.get("gsm_notes"))) {
                // The pipe is escaped because split takes a regex in which a bare | means
                // alternation. String.split drops trailing empty strings, so "a|b|" gives [a, b]
                // while "a||b" gives [a, "", b].
                String[] gsmNotes = mapForm.get("gsm_notes").split("\\|");
                request.setGsmNotes(new ArrayList<>(Arrays.asList(gsmNotes)));
            }
            // Runs last so the base class's merge sees every field parsed above. It is given the
            // favourite-report request carried on this request and the runtime class.
            CurrentUsageReportRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
            if (Objects.nonNull(overriddenRequest)) {
                request = overriddenRequest;
            }
            // When the merge returned null, the request parsed above is returned as it is.
            return request;
        } catch (Exception e) {
            // Catches every Exception from the try block, including the BadRequestExceptions
            // thrown above, so callers always receive the Invalid_Request text.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
    }

    /**
     * Renames a bracketed index into an internet label: "[0]" becomes "[TOTALUSAGEINT]" and "[7]"
     * becomes "[INT7]". The pattern is checked again here, so any other input comes back
     * unchanged.
     */
    private String transformToIntLabel(String input) {
        if (input.matches("\\[\\d+\\]")) {
            // The brackets are stripped and the digits parsed, so leading zeros vanish: "[007]"
            // becomes "[INT7]". More digits than an int can hold throw NumberFormatException,
            // which map's catch reports as Invalid_Request.
            int index = Integer.parseInt(input.substring(1, input.length()-1));
            return index == 0 ? "[TOTALUSAGEINT]" : "[INT" + index + "]";
        }
        return input;
    }

    /**
     * Voice counterpart: "[0]" becomes "[TOTALUSAGEVOICE]" and "[2]" becomes "[VOICE2]".
     * Non-matching input is returned untouched.
     */
    private String transformToVoiceLabel(String input) {
        if (input.matches("\\[\\d+\\]")) {
            int index = Integer.parseInt(input.substring(1, input.length()-1));
            return index == 0 ? "[TOTALUSAGEVOICE]" : "[VOICE" + index + "]";
        }
        return input;
    }

    /**
     * SMS counterpart: "[0]" becomes "[TOTALUSAGESMS]" and "[5]" becomes "[SMS5]". Index parsing
     * follows the same rules as the internet helper.
     */
    private String transformToSmsLabel(String input) {
        if (input.matches("\\[\\d+\\]")) {
            int index = Integer.parseInt(input.substring(1, input.length()-1));
            return index == 0 ? "[TOTALUSAGESMS]" : "[SMS" + index + "]";
        }
        return input;
    }

    /**
     * International counterpart: "[0]" becomes "[TOTALUSAGEINTL]" and "[1]" becomes "[INTL1]".
     * Other text passes through unchanged.
     */
    private String transformToInternationalLabel(String input) {
        if (input.matches("\\[\\d+\\]")) {
            int index = Integer.parseInt(input.substring(1, input.length()-1));
            return index == 0 ? "[TOTALUSAGEINTL]" : "[INTL" + index + "]";
        }
        return input;
    }
}
