/*
 * Returns the travel status choices as text/value maps, with labels translated into the current
 * user's locale from the "messages" bundle. The user is read from the request context, so one must
 * be set before the call.
 */
package com.evberex.communicationsuite.services.options.travel;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IOptionTravelService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class OptionTravelService implements IOptionTravelService {

    @Override
    public List getTravelStatus() {
        User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Values are 1, 2, 4, 5 and 6, with 3 absent, so entries must be matched by "value" and
        // not by position.
        List<Map> travelStatus = new ArrayList<>();
        travelStatus.add(addMap(bundle.getString("travel_approval_pending"), 1));
        travelStatus.add(addMap(bundle.getString("travel_denied"), 2));
        travelStatus.add(addMap(bundle.getString("travel_planned"), 4));
        travelStatus.add(addMap(bundle.getString("ongoing_travel"), 5));
        travelStatus.add(addMap(bundle.getString("travel_completed"), 6));
        return travelStatus;
    }

    /**
     * Each call builds a new map holding the label under "text" and the boxed number under
     * "value".
     */
    public  Map<String, Object> addMap(String text, int value) {
        Map<String, Object> maps = new HashMap<>();
        maps.put("text", text);
        maps.put("value", value);
        return maps;
    }
    
}
