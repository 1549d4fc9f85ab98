/*
 * Builds three localized time-range choices (all day, time range, starting at) in that display
 * order, each a text/value map with the string codes "-1", "0" and "-2".
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.enums.TimeRange;
import com.evberex.communicationsuite.services.interfaces.options.ITimeRangeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class TimeRangeService implements ITimeRangeService {

    @Override
    public List<Map<String, String>> list(String locale) {
        List<Map<String, String>> result = new ArrayList<>();
        // getBundle throws MissingResourceException when no "messages" bundle can be found for the
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        result.add(addMap(bundle.getString(TimeRange.ALLDAY.getValue()), "-1"));
        result.add(addMap(bundle.getString(TimeRange.TIME_RANGE.getValue()), "0"));
        result.add(addMap(bundle.getString(TimeRange.STARTING_AT.getValue()), "-2"));
        return result;
    }

    /**
     * Values are strings here, unlike DateService's integer codes, so consumers compare them as
     * text.
     */
    public Map<String, String> addMap(String text, String value) {
        Map<String, String> maps = new HashMap<>();
        maps.put("text", text);
        maps.put("value", value);
        return maps;
    }

}
