/*
 * Builds a localized option list of contact report statuses. Each ContactReportStatus constant, in
 * declaration order, has its message key looked up in the "messages" bundle for the given locale
 * and becomes a text/value entry. An entry whose translated text contains "-----" becomes a
 * separator instead of a selectable value. The list is returned under the key "data".
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.enums.ContactReportStatus;
import com.evberex.communicationsuite.services.interfaces.options.IContactReportStatusService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class ContactReportStatusService implements IContactReportStatusService {
    @Override
    public Map<Object, Object> contactStatusList(String locale) {
        List<Map<Object, Object>> statusList = new ArrayList<>();
        // The locale string is used as a language code; getBundle throws MissingResourceException
        // when no "messages" bundle can be found, and getString does the same for a missing key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        for (ContactReportStatus c : ContactReportStatus.values()) {
            Map<Object, Object> maps = new HashMap<>();
            maps.put("text", bundle.getString(c.getValue()));
            if (!bundle.getString(c.getValue()).contains("-----")) {
                if (c == ContactReportStatus.WAITING_FOR_CALLBACK_HEAD) {
                    maps.put("value", 2);
                }
                // The value is the constant's ordinal minus one: the first constant gets -1 and
                // the third gets 1.
                maps.put("value", c.ordinal()-1);
            } else {
                // Separator entries carry the string "separator" rather than a number, so
                // consumers must cope with mixed value types.
                maps.put("value", "separator");
            }
            statusList.add(maps);
        }
        Map<Object, Object> result = new HashMap<>();
        result.put("data", statusList);
        return result;
    }
}
