/*
 * Builds the option payload for a report detail column from the request form: aggregate functions
 * for dates, subgroup choices for durations, ring durations and hours, and call-direction options
 * for callDir. The detail value chooses which blocks are filled, page_id limits the call-direction
 * options and the column option, and the two private helpers add flags that hide unit and row
 * counts. Display texts come from the 'messages' bundle in the locale of the user held by
 * ContextManager, so a user must be set for the current request.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.IFilterFunctionsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A stateless Spring service whose only fields are the unchangeable detail lists below.
 */
@Service
public class FilterFunctionsService implements IFilterFunctionsService {

    /**
     * Detail values for which showUnitCount is set to false; it matches the row-count list except
     * that callType is not in it.
     */
    private static final List<String> DO_NOT_SHOW_UNIT_COUNT_DETAIL_LIST = List.of(
            "hours",
            "days",
            "months",
            "quarters",
            "years",
            "duration",
            "ringDuration",
            "totalDuration",
            "callDir"
    );

    /**
     * Detail values for which showRowCount is set to false; callType appears only in this list, so
     * that detail hides row counts and leaves unit counts alone.
     */
    private static final List<String> DO_NOT_SHOW_ROW_COUNT_DETAIL_LIST = List.of(
            "callDir",
            "callType",
            "duration",
            "ringDuration",
            "totalDuration",
            "years",
            "quarters",
            "months",
            "days",
            "hours"
    );

    /**
     * The blocks are checked one after another, each keyed on the form's 'detail'; a detail value
     * matches at most one block, so 'duration' adds only the four call subgroups. The result
     * always holds filter_functions, which stays empty unless detail is 'date'.
     */
    @Override
    public Map<String, Object> getFilterFunctions(Map<String, String> form) {
        // The user comes from ContextManager rather than from a parameter; its locale picks the
        // message bundle used for every text below.
        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, Object> data = new HashMap<>();
        List<Object> filterFunctions = new ArrayList<>();
        List<Object> subGroups = new ArrayList<>();
        // Every branch gives this variable a new HashMap before filling it, so entries already in
        // the lists are never overwritten.
        Map<String, Object> element;

        // A date detail gets six aggregate function entries, each with a bundle text, a
        // DetailFilterFunctions value and drag 0, in the order shown.
        if (form.containsKey("detail") && form.get("detail").equals("date")) {
            element = new HashMap<>();
            element.put("text", messages.getString("maximum"));
            element.put("function", DetailFilterFunctions.MAX.getValue());
            element.put("drag", 0);
            filterFunctions.add(element);

            element = new HashMap<>();
            element.put("text", messages.getString("minimum"));
            element.put("function", DetailFilterFunctions.MIN.getValue());
            element.put("drag", 0);
            filterFunctions.add(element);

            element = new HashMap<>();
            element.put("text", messages.getString("average"));
            element.put("function", DetailFilterFunctions.AVERAGE.getValue());
            element.put("drag", 0);
            filterFunctions.add(element);

            element = new HashMap<>();
            element.put("text", messages.getString("difference"));
            element.put("function", DetailFilterFunctions.DELTA.getValue());
            element.put("drag", 0);
            filterFunctions.add(element);

            element = new HashMap<>();
            element.put("text", messages.getString("max_difference"));
            element.put("function", DetailFilterFunctions.MAX_DELTA.getValue());
            element.put("drag", 0);
            filterFunctions.add(element);

            element = new HashMap<>();
            element.put("text", messages.getString("min_difference"));
            element.put("function", DetailFilterFunctions.MIN_DELTA.getValue());
            element.put("drag", 0);
            filterFunctions.add(element);

        }

        // duration and totalDuration share the same four subgroups, each a pair of title and
        // DetailFilterFunctions value.
        if (form.containsKey("detail") &&(form.get("detail").equals("duration") || form.get("detail").equals("totalDuration"))) {
            element = new HashMap<>();
            element.put("title", messages.getString("unanswered_call"));
            element.put("value", DetailFilterFunctions.UNANSWERED_CALL.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("short_calls"));
            element.put("value", DetailFilterFunctions.SHORT_CALL.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("normal_calls"));
            element.put("value", DetailFilterFunctions.NORMAL_CALL.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("long_calls"));
            element.put("value", DetailFilterFunctions.LONG_CALL.getValue());
            subGroups.add(element);
        }

        // ringDuration adds four subgroups of its own.
        if (form.containsKey("detail") &&(form.get("detail").equals("ringDuration"))) {
            element = new HashMap<>();
            element.put("title", messages.getString("no_ring"));
            element.put("value", DetailFilterFunctions.NO_RING.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("short_ring"));
            element.put("value", DetailFilterFunctions.SHORT_RING.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("ringing_30"));
            element.put("value", DetailFilterFunctions.RINGING_30.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("ringing_very_long"));
            element.put("value", DetailFilterFunctions.RINGING_VERY_LONG.getValue());
            subGroups.add(element);
        }

        // hours adds six subgroups, returned in the order they are added here.
        if (form.containsKey("detail") &&(form.get("detail").equals("hours"))) {
            element = new HashMap<>();
            element.put("title", messages.getString("between_0_4"));
            element.put("value", DetailFilterFunctions.BETWEEN_0_4.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("between_4_8"));
            element.put("value", DetailFilterFunctions.BETWEEN_4_8.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("between_8_12"));
            element.put("value", DetailFilterFunctions.BETWEEN_8_12.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("between_12_16"));
            element.put("value", DetailFilterFunctions.BETWEEN_12_16.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("between_16_20"));
            element.put("value", DetailFilterFunctions.BETWEEN_16_20.getValue());
            subGroups.add(element);

            element = new HashMap<>();
            element.put("title", messages.getString("between_20_24"));
            element.put("value", DetailFilterFunctions.BETWEEN_20_24.getValue());
            subGroups.add(element);
        }

        // Call direction options are not offered on the number, country and city list pages.
        if (form.containsKey("detail") && form.get("detail").equals("callDir")) {
            // A missing page_id is treated as an empty string, so it never matches the excluded
            // pages and the options are offered.
            String pageId = form.get("page_id") != null ? form.get("page_id") : "";
            if (!pageId.equals("report.call.list.number") && !pageId.equals("report.call.list.country") && !pageId.equals("report.call.list.city")) {
                // option_list holds two selectors: a single-select call-direction detail with
                // three options and a multi-select percentage view with two; Map.of makes each
                // option pair unchangeable.
                List<Map<String, Object>> optionList = new ArrayList<>();
                Map<String, Object> callDirectionDetailsElement = new HashMap<>();
                callDirectionDetailsElement.put("title", messages.getString("call_direction_details_title"));
                callDirectionDetailsElement.put("multi_select", false);
                callDirectionDetailsElement.put("value", "callDirectionDetail");
                callDirectionDetailsElement.put("filter_tag", "");
                List<Map<String, String>> options1 = new ArrayList<>();
                options1.add(Map.of("text", messages.getString("dont_show_details"), "value", "noDetails"));
                options1.add(Map.of("text", messages.getString("show_internal_calls_separately"), "value", "internal"));
                options1.add(Map.of("text", messages.getString("show_all_call_directions"), "value", "allCallDirections"));
                callDirectionDetailsElement.put("options", options1);
                optionList.add(callDirectionDetailsElement);

                Map<String, Object> percentageViewElement = new HashMap<>();
                percentageViewElement.put("multi_select", true);
                percentageViewElement.put("value", "enablePercentView");
                List<Map<String, String>> options2 = new ArrayList<>();
                options2.add(Map.of("text", messages.getString("show_values"), "value", "noPercentages"));
                options2.add(Map.of("text", messages.getString("show_percentages"), "value", "showPercentages"));
                percentageViewElement.put("options", options2);

                optionList.add(percentageViewElement);
                data.put("option_list", optionList);
            }
        }

        data.put("filter_functions", filterFunctions);
        // sub_groups is added only when some block filled it, unlike filter_functions, which is
        // always there.
        if (!CollectionUtils.isEmpty(subGroups)) {
            data.put("sub_groups", subGroups);
        }

        // The helpers only ever add false flags; for details not in their lists the keys are left
        // out.
        setShowUnitCount(data, form);
        setShowRowCount(data, form);

        // showColumnOption is set only when both keys exist, the page starts with
        // report.call.list. or report.call.details., and detail is hours, days or months; for
        // example, page 'report.call.details.x' with detail 'years' gets no flag.
        if (form.containsKey("page_id") && form.containsKey("detail")) {
            String pageId = form.get("page_id");
            String detail = form.get("detail");
            if ((pageId.startsWith("report.call.list.") || pageId.startsWith("report.call.details.")) &&
                    (detail.equals("hours") || detail.equals("days") || detail.equals("months"))
            ) {
                data.put("showColumnOption", true);
            }
        }

        return data;
    }


    /**
     * Does nothing when there is no detail key; otherwise it compares the detail value with each
     * list entry and sets showUnitCount to false on a match.
     */
    private void setShowUnitCount(Map<String, Object> data, Map<String, String> form) {
        if (!form.containsKey("detail")) {
            return;
        }

        if (DO_NOT_SHOW_UNIT_COUNT_DETAIL_LIST.stream().anyMatch(detail -> detail.equals(form.get("detail")))) {
           data.put("showUnitCount", false);
        }
    }

    /**
     * Works like setShowUnitCount, but against the row-count list and the showRowCount key.
     */
    private void setShowRowCount(Map<String, Object> data, Map<String, String> form) {
        if (!form.containsKey("detail")) {
            return;
        }

        if (DO_NOT_SHOW_ROW_COUNT_DETAIL_LIST.stream().anyMatch(detail -> detail.equals(form.get("detail")))) {
            data.put("showRowCount", false);
        }
    }
}
