/*
 * Turns a multi-value form into an ExecutiveSummary. Scalar settings come from the first value of
 * each key, and every value under "report[]" is parsed as a JSON object into one
 * ExecutiveSummaryRow, kept in submission order. Error messages come from the "messages" resource
 * bundle for the locale of the user held by ContextManager, so that context must carry a user
 * before map is called. Malformed row JSON, a missing required key or a wrongly shaped appendix
 * ends the mapping with a BadRequestException, and any rows already built are discarded.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummary;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummaryRow;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class ExecutiveSummaryReportRequestMapper implements Mapper<ExecutiveSummary, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public ExecutiveSummary map(MultiValueMap<String, String> mapForm) throws BadRequestException {

        User user = ContextManager.get().getUser();
        // The bundle is loaded before any input is read, so a missing bundle fails the call even
        // for a valid form.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ExecutiveSummary summaryReport = new ExecutiveSummary();

        if (Objects.nonNull(mapForm.get("name")) &&
                StringUtils.hasLength(mapForm.get("name").get(0))) {
            summaryReport.setReportName(mapForm.get("name").get(0));
        }

        if (Objects.nonNull(mapForm.get("description")) &&
                StringUtils.hasLength(mapForm.get("description").get(0))) {
            summaryReport.setReportDescription(mapForm.get("description").get(0));
        }

        if (Objects.nonNull(mapForm.get("headers")) &&
                StringUtils.hasLength(mapForm.get("headers").get(0))) {
            summaryReport.setReportHeader(mapForm.get("headers").get(0));
        }

        if (Objects.nonNull(mapForm.get("show_details")) &&
                StringUtils.hasLength(mapForm.get("show_details").get(0))) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
            // become false, as does a missing key through the else branch.
            summaryReport.setShowDetails(Boolean.parseBoolean(mapForm.get("show_details").get(0)));
        } else {
            summaryReport.setShowDetails(false);
        }

        if (Objects.nonNull(mapForm.get("hide_empty")) &&
                StringUtils.hasLength(mapForm.get("hide_empty").get(0))) {
            summaryReport.setHideEmpty(Boolean.parseBoolean(mapForm.get("hide_empty").get(0)));
        } else {
            summaryReport.setHideEmpty(false);
        }

        if (Objects.nonNull(mapForm.get("report[]")) &&
                StringUtils.hasLength(mapForm.get("report[]").get(0))) {

            // Only the first value is checked for emptiness, but every value is then parsed. An
            // empty later value fails JSON parsing and becomes a BadRequestException.
            for (String data : mapForm.get("report[]")) {
                try {
                    JSONObject json = new JSONObject(data);
                    ExecutiveSummaryRow row = new ExecutiveSummaryRow();
                    // description, column and favourite_id are required: json.get throws
                    // JSONException when a key is absent, and the catch below turns that into a
                    // BadRequestException. A favourite_id that is not a whole number throws
                    // NumberFormatException instead, which is not caught here.
                    row.setRowName(json.get("description").toString());
                    row.setOverrideDescription(
                            json.optString("override_description", null));
                    row.setColumns(json.get("column").toString());
                    row.setFavouriteReportId(Long.parseLong(json.get("favourite_id").toString()));
                    row.setReportId(json.has("id") ?
                            Long.parseLong(json.get("id").toString()) :
                            null);
                    row.setOverrideParameters(
                            json.optString("override_parameters", null));
                    row.setOverrideFilters(json.has("override_filters") ? json.get("override_filters") : null);
                    row.setFormat(
                            json.has("format") && !json.get("format").toString().equals("null") ?
                                    json.get("format").toString() :
                                    null);

                    // Filters are first stored as the raw JSON value, then replaced by their
                    // Jackson serialization as text. An empty result, which is what a
                    // serialization failure leaves, or an empty array "[]" becomes null.
                    if (Objects.nonNull(row.getOverrideFilters())) {
                        ObjectMapper mapper = new ObjectMapper();
                        String overrideFiltersJson = "";
                        try {
                            overrideFiltersJson = mapper.writeValueAsString(row.getOverrideFilters());
                        } catch (JsonProcessingException e) {
                        }
                        row.setOverrideFilters(!overrideFiltersJson.isEmpty() && !overrideFiltersJson.equals("[]") ?
                                overrideFiltersJson :
                                null);
                    }

                    if (json.has("appendix")) {
                        // getJSONArray throws JSONException when appendix is not an array, which
                        // ends in the same BadRequestException.
                        JSONArray appendixArray = json.getJSONArray("appendix");

                        // one appendix entry per column, each a pair
                        if (appendixArray.length() != row.getColumns().split(",").length) {
                            // The count is checked against the comma-separated column text:
                            // columns "a,b,c" need exactly three entries. BadRequestException is
                            // not a JSONException, so it passes through the catch below unchanged.
                            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                        }

                        for (Object appendix : appendixArray) {
                            // Each entry is reparsed from its text, so an entry that is not itself
                            // an array raises JSONException.
                            JSONArray columnAppendixes = new JSONArray(appendix.toString());
                            if (columnAppendixes.length() != 2) {
                                throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                            }
                        }
                        row.setAppendix(appendixArray.toString());
                    }

                    // The row list is created on the first row, so a form without rows leaves the
                    // summary's list as the constructor set it.
                    if (summaryReport.getSummaryRows() == null) {
                        summaryReport.setSummaryRows(new ArrayList<>());
                    }

                    List<ExecutiveSummaryRow> rows = summaryReport.getSummaryRows();
                    rows.add(row);
                    summaryReport.setSummaryRows(rows);

                } catch (JSONException exception) {
                    // The parser error is logged as a warning and replaced by the localized
                    // message, so the caller sees a bad request instead of a parser exception.
                    getLogger().warn(MessageFormat.format("An error Occurred While Parsing JSON data: {0}", exception.getMessage()));
                    throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                }

            }

        }

        return summaryReport;
    }
}
