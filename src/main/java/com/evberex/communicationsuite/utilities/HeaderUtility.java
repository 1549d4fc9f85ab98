/*
 * Builds the display header row for report exports. Header keys are looked up in a ResourceBundle
 * after duration columns are renamed to a seconds or minutes variant, and
 * closeHeaderWithCompanyDefault can then blank the columns a user's company hides. The repository
 * and company options service arrive through the constructor and are used only by that last step.
 * Names without a bundle entry pass through unchanged and empty names stay empty, so the output
 * has one entry per input name.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsCompanyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class HeaderUtility {

    private IReportOptionsCompanyService reportOptionsCompanyService;
    private IUserRepository userRepository;

    /**
     * Only names with a bundle entry are renamed, and getString looks up the renamed key. The
     * bundle must therefore also hold the _sec or _min variant, or getString throws
     * MissingResourceException.
     */
    public ArrayList<String> prepareHeaderNames(List<String> headerNames, ResourceBundle resourceBundle, Integer durationType) {
        ArrayList<String> headers = new ArrayList<>();
        for (String headerName : headerNames) {
            if (resourceBundle.containsKey(headerName)) {
                if (!headerName.equals("")) {
                    headerName = modifyDurationHeader(durationType, headerName);
                    headers.add(resourceBundle.getString(headerName));
                } else {
                    headers.add("");
                }
            } else {
                if (!headerName.equals("")) {
                    headers.add(headerName);
                } else {
                    headers.add("");
                }
            }
        }
        return headers;
    }

    /**
     * Applies only to the listed duration columns. A null or 1 durationType picks the seconds key
     * and 2 the minutes key; any other type, or any unlisted name, comes back unchanged.
     */
    private String modifyDurationHeader(Integer durationType, String headerName) {
        if (headerName.equals("Duration_h") || headerName.equals("Duration") || headerName.equals("Avg_duration") ||
                headerName.equals("Sent_time_duration") || headerName.equals("total_leg_duration") || headerName.equals("Callback_duration") ||
                headerName.equals("External_call_duration") || headerName.equals("Internal_call_duration") ||
                headerName.equals("Total_call_duration") || headerName.equals("Overflow_time") ||
                headerName.equals("Total_call_time") || headerName.equals("Usage_time") ||
                headerName.equals("Usage_time_all") || headerName.equals("total_traffic") ||
                headerName.equals("Avg_response_time") || headerName.equals("Avg_unanswered_time") || headerName.equals("Avg_duration_personnel")) {

            // Order matters here. Response and unanswered times are matched before the generic Avg
            // test, and Avg_duration_personnel is excluded from that test so it reaches its own
            // branch, which leaves Avg_duration to become Avg_duration_sec. Duration and
            // Duration_h both fall through to Duration_sec, and total_leg_duration maps to the
            // capitalised Total_leg_duration_sec.
            if (Objects.isNull(durationType) || durationType.equals(1)) { // seconds
                if (headerName.equals("Avg_response_time"))
                    headerName = "Avg_response_time_sec";
                else if (headerName.equals("Avg_unanswered_time"))
                    headerName = "Avg_unanswered_time_sec";
                else if (headerName.contains("Avg") && !headerName.equals("Avg_duration_personnel"))
                    headerName = "Avg_duration_sec";
                else if (headerName.equals("Sent_time_duration"))
                    headerName = "Sent_time_duration_sec";
                else if (headerName.equals("Callback_duration"))
                    headerName = "Callback_duration_sec";
                else if (headerName.equals("External_call_duration"))
                    headerName = "External_call_duration_sec";
                else if (headerName.equals("Internal_call_duration"))
                    headerName = "Internal_call_duration_sec";
                else if (headerName.equals("Total_call_duration"))
                    headerName = "Total_call_duration_sec";
                else if (headerName.equals("Overflow_time"))
                    headerName = "Overflow_time_sec";
                else if (headerName.equals("Total_call_time"))
                    headerName = "Total_call_time_sec";
                else if (headerName.equals("Usage_time"))
                    headerName = "Usage_time_sec";
                else if (headerName.equals("Usage_time_all"))
                    headerName = "Usage_time_all_sec";
                else if (headerName.equals("total_traffic"))
                    headerName = "total_traffic_sec";
                else if (headerName.equals("total_leg_duration"))
                    headerName = "Total_leg_duration_sec";
                else if (headerName.equals("Avg_duration_personnel"))
                    headerName = "Avg_duration_personnel_sec";
                else
                    headerName = "Duration_sec";
            } else if (durationType.equals(2)) { // minutes
                // Same mapping as the seconds branch, with _min suffixes.
                if (headerName.equals("Avg_response_time"))
                    headerName = "Avg_response_time_min";
                else if (headerName.equals("Avg_unanswered_time"))
                    headerName = "Avg_unanswered_time_min";
                else if (headerName.contains("Avg") && !headerName.equals("Avg_duration_personnel"))
                    headerName = "Avg_duration_min";
                else if (headerName.equals("Sent_time_duration"))
                    headerName = "Sent_time_duration_min";
                else if (headerName.equals("Callback_duration"))
                    headerName = "Callback_duration_min";
                else if (headerName.equals("External_call_duration"))
                    headerName = "External_call_duration_min";
                else if (headerName.equals("Internal_call_duration"))
                    headerName = "Internal_call_duration_min";
                else if (headerName.equals("Total_call_duration"))
                    headerName = "Total_call_duration_min";
                else if (headerName.equals("Overflow_time"))
                    headerName = "Overflow_time_min";
                else if (headerName.equals("Total_call_time"))
                    headerName = "Total_call_time_min";
                else if (headerName.equals("Usage_time"))
                    headerName = "Usage_time_min";
                else if (headerName.equals("Usage_time_all"))
                    headerName = "Usage_time_all_min";
                else if (headerName.equals("total_traffic"))
                    headerName = "total_traffic_min";
                else if (headerName.equals("total_leg_duration"))
                    headerName = "Total_leg_duration_min";
                else if (headerName.equals("Avg_duration_personnel"))
                    headerName = "Avg_duration_personnel_min";
                else
                    headerName = "Duration_min";
            }
        }
        return headerName;
    }

    /**
     * Same translation as prepareHeaderNames but without duration renaming, so the bundle only
     * needs the plain keys.
     */
    public ArrayList<String> prepareHeaderNamesForNonCallListReports(List<String> headerNames, ResourceBundle resourceBundle) {
        ArrayList<String> headers = new ArrayList<>();
        for (String headerName : headerNames) {
            if (resourceBundle.containsKey(headerName)) {
                if (!headerName.equals("")) {
                    headers.add(resourceBundle.getString(headerName));
                } else {
                    headers.add("");
                }
            } else {
                if (!headerName.equals("")) {
                    headers.add(headerName);
                } else {
                    headers.add("");
                }
            }
        }
        return headers;
    }

    /**
     * Reads the company visibility object as index strings mapped to booleans, with "0" for the
     * first column. It is applied only when it has exactly one key per header; otherwise the list
     * comes back untouched. Hidden columns become "-" in place, so the caller's list changes too:
     * [A, B, C] with {"0":true,"1":false,"2":true} gives [A, -, C].
     */
    public ArrayList<String> closeHeaderWithCompanyDefault(ArrayList<String> headerNames, Integer userId, String reportId) {
        Integer companyId = userRepository.getCompanyIdOfGivenUserId(userId);
        JSONObject companyVisibility = reportOptionsCompanyService.getVisibility(companyId, reportId);
        if (companyVisibility != null && companyVisibility.length() > 0 && headerNames.size() == companyVisibility.length()) {
            for (int i = 0; i < headerNames.size(); i++) {
                // Each index key from 0 upward must be present with a boolean value, otherwise
                // getBoolean throws a JSONException.
                if (!companyVisibility.getBoolean(""+i)) {
                    headerNames.set(i, "-");
                }
            }
        }
        return headerNames;
    }

    /**
     * Constructor injection supplies the two collaborators that closeHeaderWithCompanyDefault
     * uses.
     */
    public HeaderUtility(final IReportOptionsCompanyService reportOptionsCompanyService, final IUserRepository userRepository) {
        this.reportOptionsCompanyService = reportOptionsCompanyService;
        this.userRepository = userRepository;
    }


}
