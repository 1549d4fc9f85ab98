/*
 * Turns a loosely typed object map into an AllGsmLinesRequest that carries GSM number filters,
 * tariff selections, usage limits and note changes. Each key is handled on its own, and an absent
 * or null key leaves its field unset. The numeric limit keys use three states: absent does
 * nothing, present with a null value sets the matching force flag, and a number is parsed and
 * checked to be non-negative. Localised messages come from the "messages" bundle for the context
 * user's locale, or English when there is no context, although the tariff JSON error carries the
 * raw parser message instead.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static java.util.Objects.nonNull;
import static org.springframework.util.StringUtils.hasLength;

@Component
public class SettingGsmNoListMapper implements Mapper<AllGsmLinesRequest, Map<String, Object>>, LoggerSupport {

    @Override
    public AllGsmLinesRequest map(Map<String, Object> mapForm) throws BadRequestException, RequestErrorResponse {
        ResourceBundle bundle;
        if (ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        AllGsmLinesRequest request = new AllGsmLinesRequest();
        // Each comma-separated number is passed through ReportUtility.escapeString, and then "*"
        // is replaced with "%" and "?" with "_", so "0532*" becomes "0532%" after escaping.
        if (nonNull(mapForm.get("gsm_no")) && !StringUtils.isEmpty(String.valueOf(mapForm.get("gsm_no")))) {
            String[] splitGsmNo = mapForm.get("gsm_no").toString().split(",");
            List<String> lineGsmNo = new ArrayList<>();
            for (String gsmNo: splitGsmNo) {
                gsmNo = ReportUtility.escapeString(gsmNo);
                gsmNo = gsmNo.replace("*", "%");
                gsmNo = gsmNo.replace("?", "_");
                lineGsmNo.add(gsmNo);
            }
            request.setGsmNumbers(lineGsmNo);
        }
        // The value must be JSON shaped like [{"include":[{"id":"5"},{"id":"7"}]}], which yields
        // [5, 7]. Entries with no "include" list, or items with no "id", are skipped, and any
        // parse or number failure becomes a BadRequestException.
        if (nonNull(mapForm.get("permanent_tariffs"))) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                List<Map<String, List<Map<String, String>>>> permanentList = objectMapper
                        .readValue(mapForm.get("permanent_tariffs").toString(), new TypeReference<List<Map<String, List<Map<String, String>>>>>() {});

                List<Integer> result = new ArrayList<>();

                for (Map<String, List<Map<String, String>>> permanentItem : permanentList) {
                    List<Map<String, String>> includes = permanentItem.get("include");
                    if (includes != null) {
                        for (Map<String, String> item : includes) {
                            if (item.containsKey("id")) {
                                result.add(Integer.parseInt(item.get("id")));
                            }
                        }
                    }
                }
                request.setPermanentTariffs(result);
            } catch (Exception e) {
                throw new BadRequestException("permanent_tariffs parse error: " + e.getMessage());
            }
        }
        // There is no catch here, so a non-numeric status or activate_tariff value fails with the
        // NumberFormatException itself.
        if (nonNull(mapForm.get("status"))) {
            request.setStatus(Integer.parseInt(mapForm.get("status").toString()));
        }
        if (nonNull(mapForm.get("activate_tariff"))) {
            request.setActivateTariff(Integer.parseInt(mapForm.get("activate_tariff").toString()));
        }
        // Checking containsKey separately from the value lets an explicit null set the force flag.
        // Zero is accepted, while a negative or non-numeric value gives the
        // Message_Negative_Timeout error.
        if (mapForm.containsKey("min_data")) {
            if (Objects.nonNull(mapForm.get("min_data"))) {
                try {
                    int minData = Integer.parseInt(mapForm.get("min_data").toString());
                    if (isInvalidPositiveInteger(minData))
                        throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                    request.setMinData(minData);
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                }
            } else {
                request.setMinDataForce(true);
            }
        }

        if (mapForm.containsKey("max_data")) {
            if (Objects.nonNull(mapForm.get("max_data"))) {
                try {
                    int maxData = Integer.parseInt(mapForm.get("max_data").toString());
                    if (isInvalidPositiveInteger(maxData))
                        throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                    request.setMaxData(maxData);
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                }
            } else {
                request.setMaxDataForce(true);
            }
        }

        // This comparison applies only when both bounds were parsed in this call. Equal values
        // pass, but min 10 with max 5 is rejected.
        if (request.getMinData() != null && request.getMaxData() != null) {
            if (request.getMaxData() < request.getMinData()) {
                throw new BadRequestException(bundle.getString("max_Data_Smaller_Than_Min"));
            }
        }

        // data_limit follows the same absent, null or number handling as min_data, with
        // setDataLimitForce for the null case.
        if (mapForm.containsKey("data_limit")) {
            if (Objects.nonNull(mapForm.get("data_limit"))) {
                try {
                    int dataLimit = Integer.parseInt(mapForm.get("data_limit").toString());
                    if (isInvalidPositiveInteger(dataLimit))
                        throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                    request.setDataLimit(dataLimit);
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                }
            } else {
                request.setDataLimitForce(true);
            }
        }

        // voice_limit uses the same three-state handling, setting setVoiceLimitForce when the
        // value is null.
        if (mapForm.containsKey("voice_limit")) {
            if (Objects.nonNull(mapForm.get("voice_limit"))) {
                try {
                    int voiceLimit = Integer.parseInt(mapForm.get("voice_limit").toString());
                    if (isInvalidPositiveInteger(voiceLimit))
                        throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                    request.setVoiceLimit(voiceLimit);
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                }
            } else {
                request.setVoiceLimitForce(true);
            }
        }

        // domestic_cost_limit uses the same handling, but its null case sets setDomesticCostForce.
        if (mapForm.containsKey("domestic_cost_limit")) {
            if (Objects.nonNull(mapForm.get("domestic_cost_limit"))) {
                try {
                    int domesticCostLimit = Integer.parseInt(mapForm.get("domestic_cost_limit").toString());
                    if (isInvalidPositiveInteger(domesticCostLimit))
                        throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                    request.setDomesticCostLimit(domesticCostLimit);
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Message_Negative_Timeout"));
                }
            } else {
                request.setDomesticCostForce(true);
            }
        }

        if (nonNull(mapForm.get("note"))) {
            request.setNotes(mapForm.get("note").toString());
        }

        // The pipe is escaped because split takes a regular expression, so "a|b" yields ["a",
        // "b"]. Copying into a new ArrayList gives a resizable list rather than the fixed-size
        // view from Arrays.asList.
        if (nonNull(mapForm.get("add_notes")) && hasLength(String.valueOf(mapForm.get("add_notes")))) {
            String[] gsmNotes = String.valueOf(mapForm.get("add_notes")).split("\\|");
            request.setAddNotes(new ArrayList<>(Arrays.asList(gsmNotes)));
        }

        if (nonNull(mapForm.get("remove_notes")) && hasLength(String.valueOf(mapForm.get("remove_notes")))) {
            String[] gsmNotes = String.valueOf(mapForm.get("remove_notes")).split("\\|");
            request.setRemoveNotes(new ArrayList<>(Arrays.asList(gsmNotes)));
        }
        // The "gsmNo" value must already be a List of strings. Because this runs after the
        // "gsm_no" handling, a non-empty list here replaces any numbers set from that key, and an
        // empty list is rejected.
        if (nonNull(mapForm.get("gsmNo"))) {
            List<String> gsmNumbers = (List<String>) mapForm.get("gsmNo");
            if (gsmNumbers == null || gsmNumbers.isEmpty()) {
                throw new BadRequestException(bundle.getString("least_one_gsm_no_must_be"));
            }
            request.setGsmNumbers(gsmNumbers);
        }

        if (nonNull(mapForm.get("perminant_tariff_id"))) {
            String tariffIdStr = mapForm.get("perminant_tariff_id").toString().trim();
            // Blank entries are dropped after trimming, so " 3, ,4" gives [3, 4]. A non-numeric
            // entry fails with an uncaught NumberFormatException.
            List<Integer> result = Arrays.stream(tariffIdStr.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Integer::parseInt)
                    .collect(Collectors.toList());
            request.setPermanentTariffIds(result);
        }


        Object limitPolicyObj = mapForm.get("data_limit_policy");
        if (limitPolicyObj != null) {
            String limitPolicyStr = String.valueOf(limitPolicyObj).trim();
            if(hasLength(limitPolicyStr)){
                // The whole trimmed string is treated as a single value and is kept only if it is
                // exactly -1, 0, 1 or 2. So "2" gives [2], while "1,2" or "5" leaves the policy
                // unset without any error.
                List<Integer> limitPolicies = Stream.of(limitPolicyStr)
                        .filter(val -> "-1".equals(val) || "0".equals(val) || "1".equals(val) || "2".equals(val))
                        .map(Integer::parseInt)
                        .collect(Collectors.toList());
                if(!limitPolicies.isEmpty()){
                    request.setLimitPolicy(limitPolicies);
                }
            }
        }
        return request;
    }

    /**
     * This returns true only for a non-null negative value, so zero counts as valid.
     */
    private boolean isInvalidPositiveInteger(Integer value) {
        return value != null && value < 0;
    }
}
