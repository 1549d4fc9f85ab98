/*
 * Validates custom dashboard requests for insert and edit, collecting errors in a map from a field
 * name to a list of messages while also changing the dashboard in place. Blank texts become empty
 * strings, view authorization is checked and rewritten through ViewAuthorizationUtility, and the
 * global flag is kept in step with it. The edit path then walks the dashboard items, checking
 * required values, the JSON options, override parameters and filters, and rewriting items as it
 * goes. Callers must read the returned map and the changed dashboard together, since both carry
 * the outcome.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardItem;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.ICustomDashboardRepository;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.dashboard.ViewAuthorizationUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @implNote This class is used to validate the CustomDashboard api request.
 */
@Service
public class CustomDashboardValidator {

    /**
     * Set once by the constructor: one checks and rewrites view authorization, the other answers
     * title lookups.
     */
    private ViewAuthorizationUtility viewAuthorizationUtility;
    private ICustomDashboardRepository customDashboardRepository;
    /**
     * Component type names; the component checks compare item values with these strings exactly,
     * case included.
     */
    public static final String INFO_COMPONENT_TYPE= "Info";
    public static final String MERGED_INFO_COMPONENT_TYPE= "MergedInfo";
    public static final String TABLE_COMPONENT_TYPE= "Table";
    public static final String BAR_CHART_COMPONENT_TYPE= "BarChart";
    public static final String PIE_CHART_COMPONENT_TYPE= "PieChart";
    public static final String STACKED_LINE_CHART_TYPE= "StackedLineChart";
    public static final String DONUT_CHART_COMPONENT_TYPE= "DonutChart";
    public static final String LINE_CHART_TYPE= "LineChart";
    public static final String GAUGE_CHART_TYPE= "GaugeChart";

    /**
     * Allowed option keys, enforced only for BarChart, PieChart and Table components.
     */
    public static final String[] DEFINED_OPTION_KEYS = {"pieChart", "barChart", "data",
            "lineChart","stackedLineChart", "donutChart", "gaugeChart"};

    /**
     * Every value an item component may take; it holds the same nine strings as the constants
     * above.
     */
    public static final String[] DEFINED_OPTION_TYPES = {"MergedInfo", "Info",
            "Table", "BarChart", "PieChart","StackedLineChart", "LineChart", "DonutChart", "GaugeChart"};
    /**
     * Checks the errors while insertion
     * @param customDashboard field
     * @param user field
     * @param pageId field
     * @return map of field names to error messages
     */
    public Map<String, List<String>> insertionValidator(CustomDashboard customDashboard, User user, String pageId) {

        Map<String, List<String>> errors = new HashMap<>();

        // A blank title skips the repository lookup, so at most one title message is stored.
        if (!StringUtils.hasText(customDashboard.getTitle())) {
            errors.put("title", new ArrayList<>(Collections.singletonList("custom_dashboard_validation_title_empty")));
        } else if (customDashboardRepository.doesDashExist(customDashboard)) {
            errors.put("title", new ArrayList<>(Collections.singletonList("custom_dashboard_validation_title_taken")));
        }

        if (!StringUtils.hasText(customDashboard.getDescription())) {
            // A null or blank description is stored as an empty string.
            customDashboard.setDescription("");
        }

        // View authorization is validated only on a global dashboard whose text is not an empty
        // object once all whitespace is removed, so "{ }" is treated like "{}".
        if (Boolean.TRUE.equals(customDashboard.getGlobal()) && StringUtils.hasText(customDashboard.getViewAuthorization())
                && !customDashboard.getViewAuthorization().strip().replaceAll("\\s+", "").equals("{}")) {

            // The utility receives the errors map and can add its own entries; validateViewAuth
            // runs only when this returns true.
            boolean isOrgKnown = viewAuthorizationUtility.validateOrgExistence(
                    customDashboard.getViewAuthorization(), errors);
            if(isOrgKnown) {

                try {
                    String viewAuth = viewAuthorizationUtility.validateViewAuth(
                            customDashboard.getViewAuthorization(), pageId, user);

                    // The returned value replaces the text, and the dashboard stays global only
                    // when that value is not null.
                    customDashboard.setViewAuthorization(viewAuth);
                    customDashboard.setGlobal(Objects.nonNull(viewAuth));

                } catch (BadRequestException e) {
                    // A rejected authorization is reported under "view_authorization" with the
                    // exception message, and the dashboard fields stay as they were.
                    errors.put("view_authorization", new ArrayList<>(Collections.singletonList(e.getMessage())));
                }
            }
        }

        // An empty object on a global dashboard is stored as an empty string.
        if (Boolean.TRUE.equals(customDashboard.getGlobal()) && StringUtils.hasText(customDashboard.getViewAuthorization())
                && customDashboard.getViewAuthorization().strip().replaceAll("\\s+", "").equals("{}")) {

            customDashboard.setViewAuthorization("");
        }
        // A non-global dashboard keeps no view authorization; a null global flag leaves the field
        // untouched.
        if (Boolean.FALSE.equals(customDashboard.getGlobal())) {
            customDashboard.setViewAuthorization(null);
        }

        // The application always comes from the context's login type, replacing any value already
        // on the dashboard.
        customDashboard.setApplication(ContextManager.get().getLoginType());
        return errors;
    }

    /**
     * Checks the errors while editing
     * @param customDashboard field
     * @param user field
     * @param pageId field
     * @return map of field names to error messages
     */
    public Map<String, List<String>> editionValidator(CustomDashboard customDashboard, User user, String pageId) {

        Map<String, List<String>> errors = new HashMap<>();

        // On edit the title is optional; only a given title is checked for a clash.
        if (StringUtils.hasText(customDashboard.getTitle()) && customDashboardRepository.doesDashExistSameNameDtId(customDashboard)) {
            errors.put("title", new ArrayList<>(Collections.singletonList("custom_dashboard_validation_title_taken")));
        }

        // Unlike insert, a null description stays null, while a blank one becomes an empty string.
        if (Objects.nonNull(customDashboard.getDescription()) && !StringUtils.hasText(customDashboard.getDescription())) {
            customDashboard.setDescription("");
        }

        // A global dashboard without authorization text gets an empty string; any other non-empty
        // authorization except an empty object makes the dashboard global before validation. A
        // "{}" value on a global dashboard is kept as sent.
        if (Boolean.TRUE.equals(customDashboard.getGlobal()) && !StringUtils.hasText(customDashboard.getViewAuthorization())) {
            customDashboard.setViewAuthorization("");
        } else if (StringUtils.hasText(customDashboard.getViewAuthorization())
                && !customDashboard.getViewAuthorization().strip().replaceAll("\\s+", "").equals("{}")) {
            customDashboard.setGlobal(true);
            boolean isOrgKnown = viewAuthorizationUtility.validateOrgExistence(
                    customDashboard.getViewAuthorization(), errors);
            if(isOrgKnown) {
                try {
                    String viewAuth = viewAuthorizationUtility.validateViewAuth(
                            customDashboard.getViewAuthorization(), pageId, user);

                    customDashboard.setViewAuthorization(viewAuth);
                    customDashboard.setGlobal(Objects.nonNull(viewAuth));

                } catch (BadRequestException e) {
                    errors.put("view_authorization", new ArrayList<>(Collections.singletonList(e.getMessage())));
                }
            }
        }

        if (Boolean.FALSE.equals(customDashboard.getGlobal())) {
            customDashboard.setViewAuthorization(null);
        }

        // Items are checked only when the request carries at least one.
        if(!CollectionUtils.isEmpty(customDashboard.getItems())){
            validateCustomDashboardItems(customDashboard, errors);
        }

        return errors;
    }

    /**
     * Validates the fields of the custom dashboard item data
     * @param customDashboard field
     * @param errors field
     */
    private void validateCustomDashboardItems(CustomDashboard customDashboard, Map<String, List<String>> errors) {

        // Items are handled in order; the first item with an error ends the loop, so later items
        // are neither checked nor rewritten and only that item's messages reach "items".
        for (CustomDashboardItem item: customDashboard.getItems()){

            item.setCustomDashboardId(customDashboard.getId());
            List<String> error= new ArrayList<>();

            if(!StringUtils.hasText(item.getTitle())){
                item.setTitle("");
            }
            if(!StringUtils.hasText(item.getDescription())){
                item.setDescription("");
            }
            if(!StringUtils.hasText(item.getOverrideDescription())){
                item.setOverrideDescription("");
            }
            if(!StringUtils.hasText(item.getComponent())){
                error.add("Dashboard Item component can not be empty");
            } else if(!(Arrays.stream(DEFINED_OPTION_TYPES).toList().contains(item.getComponent()))) {
                error.add(String.format("Dashboard Component type invalid, it can only be of values %s",
                        String.join(",", Arrays.stream(DEFINED_OPTION_TYPES).map(String::valueOf).toList())));
            }
            // Each of these six values is required, and each null adds its own message.
            if(Objects.isNull(item.getX())){
                error.add("Dashboard Item x can not be empty");
            }
            if(Objects.isNull(item.getY())){
                error.add("Dashboard Item y can not be empty");
            }
            if(Objects.isNull(item.getW())){
                error.add("Dashboard Item w can not be empty");
            }
            if(Objects.isNull(item.getH())){
                error.add("Dashboard Item h can not be empty");
            }
            if(Objects.isNull(item.getMinW())){
                error.add("Dashboard Item minW can not be empty");
            }
            if(Objects.isNull(item.getMinH())){
                error.add("Dashboard Item minH can not be empty");
            }
            if(!StringUtils.hasText(item.getOptions())){
                error.add("Dashboard Item options can not be empty");
            } else {
                // Options must be a JSON object whose "option" array holds objects with a "key"
                // and an integer-like "value": {"option":[{"key":"data","value":"3"}]} passes,
                // while a value of "3.5" or a missing array falls into the catch.
                try {
                    JSONObject options = new JSONObject(item.getOptions());
                    final JSONArray option = options.getJSONArray("option");
                    for (Object o: option){
                        JSONObject properties = (JSONObject)o;
                        if((Objects.equals(item.getComponent(), BAR_CHART_COMPONENT_TYPE) ||
                                Objects.equals(item.getComponent(), PIE_CHART_COMPONENT_TYPE) ||
                                Objects.equals(item.getComponent(), TABLE_COMPONENT_TYPE)) &&
                                !Arrays.stream(DEFINED_OPTION_KEYS).toList().contains(properties.getString("key"))) {
                            // Added once per bad key while the loop goes on, so one item can carry
                            // this message several times.
                            error.add("Dashboard Item options.option.key is malformed. Please refer API docs.");
                        }
                        // The parsed number is not kept; the call only makes a non-integer value
                        // throw NumberFormatException into the catch below.
                        Integer.parseInt(properties.get("value").toString());
                    }
                } catch (Exception e){
                    // Any failure, whether JSON parsing, a non-object element, a missing key or a
                    // bad number, becomes this single message.
                    error.add("Dashboard Item options is malformed. Please refer API docs.");
                }
            }
            if(!StringUtils.hasText(item.getApiUrl())){
                error.add("Dashboard Item url can not be empty");
            }
            // Override parameters that convert to an empty map are invalid, and if filters were
            // also sent, a second message says both must come together.
            if(StringUtils.hasText(item.getOverrideParameters())
                    && ReportUtility.convertQueryParamToMap(item.getOverrideParameters()).isEmpty()){
                error.add("Dashboard Item override parameters are not valid");
                if(Objects.nonNull(item.getOverrideFilters())){
                    error.add("Dashboard Item override filters are found, override parameters should be provided as well");
                }
            }
            if(StringUtils.hasText(item.getOverrideParameters())
                    && !ReportUtility.convertQueryParamToMap(item.getOverrideParameters()).isEmpty() &&
                    Objects.isNull(item.getOverrideFilters())){
                // Valid override parameters need override filters as well.
                error.add("Dashboard Item override parameters are found, override filters should be provided as well");
            }
            // Filters are written back as a JSON string through Jackson; an empty array "[]" or a
            // failed write, which leaves the string empty, stores null.
            if(Objects.nonNull(item.getOverrideFilters())) {
                ObjectMapper mapper = new ObjectMapper();
                String overrideFiltersJson = "";
                try {
                    overrideFiltersJson = mapper.writeValueAsString(item.getOverrideFilters());
                } catch (JsonProcessingException e) {
                    error.add("Dashboard Item override filters are not valid");
                }
                item.setOverrideFilters((overrideFiltersJson.isEmpty() || overrideFiltersJson.equals("[]")) ? null : overrideFiltersJson);
            }
            // The createGraphFor value is appended as a sort parameter after the checks above:
            // "a=1" with "name" becomes "a=1&sort=name", and with no parameters it becomes
            // "sort=name".
            if(StringUtils.hasText(item.getCreateGraphFor())){
                if(StringUtils.hasText(item.getOverrideParameters())){
                    item.setOverrideParameters(item.getOverrideParameters() + "&sort=" + item.getCreateGraphFor());
                }else {
                    item.setOverrideParameters("sort=" + item.getCreateGraphFor());
                }
            }

            // A failing item's list replaces the "items" entry and ends the loop.
            if(!CollectionUtils.isEmpty(error)){
                errors.put("items", error);
                break;
            }
        }

    }

    public CustomDashboardValidator(final ViewAuthorizationUtility viewAuthorizationUtility,
                                    final ICustomDashboardRepository customDashboardRepository) {
        this.viewAuthorizationUtility = viewAuthorizationUtility;
        this.customDashboardRepository = customDashboardRepository;
    }
}
