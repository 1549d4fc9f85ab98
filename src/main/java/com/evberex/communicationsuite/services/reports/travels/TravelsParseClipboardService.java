package com.evberex.communicationsuite.services.reports.travels;

import com.evberex.communicationsuite.models.entities.Alarm.TravelFormEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.TravelInfoParserService;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class TravelsParseClipboardService {
    private final TravelInfoParserService parserService;

    private OrgPermissionGrantorService orgPermissionGrantorService;
    /**
     * Parses the provided clipboard text and extracts travel-related information into a structured map.
     *
     * <p>This method processes the input text using the TravelInfoParserService and returns a map containing
     * extracted fields such as travel start and end dates, GSM number, country code, and any parsing errors encountered.
     * If errors are found during parsing, they are included in the returned map under the "errors" key.</p>
     *
     * @param text the raw clipboard text containing travel information
     * @return a Map containing parsed travel fields:
     *         <ul>
     *           <li><b>start</b>: Travel start date (as a string) if successfully parsed, otherwise null</li>
     *           <li><b>end</b>: Travel end date (as a string) if successfully parsed, otherwise null</li>
     *           <li><b>gsmNo</b>: GSM number string, if found in the text</li>
     *           <li><b>country</b>: Country code, if found in the text</li>
     *           <li><b>errors</b>: Map of error key-value pairs, only if errors occurred during parsing</li>
     *           <li><b>status</b>: HTTP status code 422, only if errors occurred during parsing</li>
     *         </ul>
     */
    public Map<String, Object> parseText(String text) {
        // Keys "start", "end", "gsmNo" and "country" are always present, possibly with null
        // values; "errors" and "status" are added only when parsing reported errors.
        Map<String, Object> response = new HashMap<>();
        Map<String, String> errors = new HashMap<>();
        TravelFormEntity form = new TravelFormEntity();
        // A user must be in the context. new Locale(null) throws NullPointerException, so the
        // user's locale must be set.
        User user = ContextManager.get().getUser();
        // The parser writes its error messages from this bundle, so they come out in the user's
        // language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The filter takes empty lists and false, and only its "company" entry is read. This
        // limits parsing to the companies the user may see under "report.travels.all".
        Map<String, List<Integer>> filter = orgPermissionGrantorService.filterOrganizationListsAccordingToPermission(user,
                "report.travels.all", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), false);
        List<Integer> companies = filter.get("company");
        parserService.fillFormFromText(text, form, errors, bundle, companies);

        // Dates are passed on as their toString() form. A missing date stays null rather than
        // becoming the string "null".
        response.put("start", form.getStartDate() != null ? form.getStartDate().toString() : null);
        response.put("end", form.getEndDate() != null ? form.getEndDate().toString() : null);
        response.put("gsmNo", form.getGsmNo());
        response.put("country", form.getCountryCode());

        if (!errors.isEmpty()) {
            response.put("errors", errors);
            // 422 is only a value in the map. The caller decides the real HTTP status.
            response.put("status", 422);
        }
        return response;
    }

    public TravelsParseClipboardService(
            final TravelInfoParserService parserService,
            final OrgPermissionGrantorService orgPermissionGrantorService) {
        this.parserService = parserService;
        this.orgPermissionGrantorService = orgPermissionGrantorService;
    }
}
