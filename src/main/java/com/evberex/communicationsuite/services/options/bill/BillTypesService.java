/*
 * Builds fixed option lists for three bill item type selectors, each entry a map with a display
 * "text" and a numeric "value". The first two lists use hard-coded labels. The third reads the
 * current user's locale from the request context and translates its last two labels from the
 * "messages" bundle. Each call builds new lists and maps, so callers may change what they receive.
 */
package com.evberex.communicationsuite.services.options.bill;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IBillTypesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class BillTypesService implements IBillTypesService {

    @Override
    public List<Map<String, Object>> getType1Items() {
        // Values are not in list order: 11 and 12 come before 4, so clients must match entries by
        // "value" rather than by position.
        List<Map<String, Object>> type1Items = new ArrayList<>();

        type1Items.add(addMap("Yurtiçi", 1));
        type1Items.add(addMap("TR -> YD", 2));
        type1Items.add(addMap("Roaming", 3));
        type1Items.add(addMap("Maktu Vergiler", 11));
        type1Items.add(addMap("Özel", 12));
        type1Items.add(addMap("Diğer", 4));
        
        return type1Items;
    }

    @Override
    public List<Map<String, Object>> getType2Items() {

        // Value 5 is skipped, so the last entry carries 6.
        List<Map<String, Object>> type2Items = new ArrayList<>();

        type2Items.add(addMap("Otomatik Paket", 1));
        type2Items.add(addMap("Paket", 2));
        type2Items.add(addMap("Ek Paket", 3));
        type2Items.add(addMap("Paket Dışı Kullanım / Aşım", 4));
        type2Items.add(addMap("Diğer", 6));

        return type2Items;
    }

    @Override
    public List<Map<String, Object>> getType3Items() {
        // A user must be set in the context before this call, and its locale string is passed to
        // the Locale constructor as the language.
        User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        List<Map<String, Object>> type3Items = new ArrayList<>();

        type3Items.add(addMap("Bundle", 1));
        type3Items.add(addMap("Ses", 2));
        type3Items.add(addMap("SMS", 3));
        type3Items.add(addMap("Internet", 4));
        type3Items.add(addMap("Diğer", 6));
        // Only these two labels are translated; a key missing from the bundle makes getString
        // throw MissingResourceException.
        type3Items.add(addMap(bundle.getString("Discount"), 7));
        // The bulk discount entry also carries type1_filter 1 and type2_filter 2, which equal the
        // values of "Yurtiçi" in getType1Items and "Paket" in getType2Items.
        type3Items.add(addMapForDiscount(bundle.getString("Bulk_discount"), 8, 1, 2));

        return type3Items;
    }

    /**
     * Builds one option entry; the int value is boxed to Integer in the map.
     */
    public Map<String, Object> addMap(String text, int value) {
        Map<String, Object> maps = new HashMap<>();
        maps.put("text", text);
        maps.put("value", value);
        return maps;
    }

    /**
     * Works like addMap, but each filter key is added only when its argument is non-null, so a
     * null filter leaves the key absent rather than mapped to null.
     */
    public Map<String, Object> addMapForDiscount(String text, int value, Integer type1Filter, Integer type2Filter) {
        Map<String, Object> maps = new HashMap<>();
        maps.put("text", text);
        maps.put("value", value);
        if (type1Filter != null)
            maps.put("type1_filter", type1Filter);
        if (type2Filter != null)
            maps.put("type2_filter", type2Filter);
        return maps;

    }
    
    

}
