/*
 * Builds the localized option list for a report page's value filters. It reads the JSON value set
 * stored for the page id, parses it with the injected ObjectMapper, and drops one page-specific
 * entry based on the request's date type. Each remaining entry becomes a GenericFilterModal with
 * translated text. The locale comes from the user held by ContextManager, so a user must be in
 * context when getFilterValues runs.
 */
package com.evberex.communicationsuite.services.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IValueFilterRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IValueFilterService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class ValueFilterService implements IValueFilterService, LoggerSupport {

    private IValueFilterRepository valueFilterRepository;

    private ObjectMapper mapper;

    @Override
    public Map<String, List<GenericFilterModal>> getFilterValues(MultiValueMap<String, String> form, String pageId)
            throws UnprocessableEntityException {

        final User user = ContextManager.get().getUser();
        final ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, List<GenericFilterModal>> result = new HashMap<>();
        List<GenericFilterModal> preparedFilters = new ArrayList<>();
        // isNuxt is true only when the "nuxt" parameter is present and equals "1" after trimming;
        // it decides whether values keep their raw JSON type or are forced to integers.
        boolean isNuxt = Objects.nonNull(form.getFirst("nuxt")) && form.getFirst("nuxt").trim().equals("1");
        try {
            // The stored set must be a JSON object whose "entity" key holds a list of objects with
            // "text" and "value"; if that key is absent, filter is null and the loop throws, which
            // is caught below.
            Map<String, List<LinkedHashMap>> map = mapper.readValue(valueFilterRepository.getValueSet(pageId), Map.class);
            List<LinkedHashMap> filter = map.get("entity");
            /**
             * Remove filters that do not match the requested date type
             */
            rParameterDependantFilters(form, pageId, filter);
            for (int i = 0; i < filter.size(); i++) {
                GenericFilterModal modal = new GenericFilterModal();
                // The "text" field is a resource key; a missing key throws, ending the loop with
                // only the earlier entries prepared.
                modal.setText(resourceBundle.getString(filter.get(i).get("text").toString()));
                // Duration labels get the localized short-second unit appended in parentheses, so
                // a text T becomes T followed by a space and "(" + Short_second + ")".
                if (StringUtils.containsIgnoreCase(modal.getText(), "duration")
                        || StringUtils.containsIgnoreCase(modal.getText(), "süre")) {
                    modal.setText(modal.getText().concat(" ")
                            .concat("(" + resourceBundle.getString("Short_second") + ")"));
                }
                if (isNuxt) {
                    modal.setValue(filter.get(i).get("value"));
                } else {
                    try {
                        // A non-numeric value falls back to the 1-based position, e.g. an entry at
                        // index 2 with value "abc" gets 3.
                        modal.setValue(Integer.parseInt(filter.get(i).get("value").toString()));
                    } catch (NumberFormatException e) {
                        modal.setValue(i + 1);
                    }
                }
                preparedFilters.add(modal);
            }
        } catch (Exception e) {
            getLogger().info("ERROR:: An error occurred while getting value filters!");
        }
        finally{
            // Returning from finally means no exception raised inside the try escapes; the caller
            // always receives the "entity" key, possibly empty or partial.
            result.put("entity", preparedFilters);
            return result;
        }
    }

    /**
     * Some rulesets(sets of features - filters) can only be available in some different situations.
     * This method removes the filter at index 7 if it does not match date type
     */
    private void rParameterDependantFilters(final MultiValueMap<String, String> form, final String pageId,
            final List<LinkedHashMap> filter) {
        /**
         * Remove filter at index 7 if it does not match date type.
         */
        if ("report.hunt.external-caller.group.all".equalsIgnoreCase(pageId)
                && !form.getFirst("date_type").equals("1") && !form.getFirst("date_type").equals("3")
                && !form.getFirst("date_type").equals("5") && !form.getFirst("date_type").equals("7") && !form.getFirst("date_type").equals("8") && !form.getFirst("date_type").equals("13")
        ) {
            // Removal shifts later entries down by one, so positional fallback values for them
            // change; e.g. date_type "2" drops the eighth entry on this page.
            filter.remove(7);
        }
        /*
          Remove filter at index 7 if it does not match date type.
         */
        if ("report.hunt.callee.group.all".equalsIgnoreCase(pageId) && !Objects.equals(form.getFirst("date_type"), "1") && !Objects
                .equals(form.getFirst("date_type"), "3")
                && !Objects.equals(form.getFirst("date_type"), "5") && !Objects.equals(form.getFirst("date_type"), "7") && !Objects.equals(form.getFirst("date_type"), "8") && !Objects.equals(form
                .getFirst("date_type"), "13")
        ) {
            // Here Objects.equals treats a missing date_type as non-matching, so the eighth entry
            // is removed in that case too.
            filter.remove(7);
        }
    }

    public ValueFilterService(final IValueFilterRepository valueFilterRepository, final ObjectMapper mapper) {
        this.valueFilterRepository = valueFilterRepository;
        this.mapper = mapper;
    }
}
