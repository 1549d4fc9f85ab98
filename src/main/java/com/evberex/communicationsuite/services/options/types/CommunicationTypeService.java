/*
 * Returns three communication type choices, all calls, voice only and video only, with labels
 * translated for the given locale and the values "0", "1" and "2" taken from list position.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.services.interfaces.options.ICommunicationTypeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CommunicationTypeService implements ICommunicationTypeService {

	@Override
	public List<Map<String, String>> list(String locale) {
		List<Map<String, String>> result = new ArrayList<>();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
		ArrayList<String> keys = new ArrayList<>();
		keys.add(0, bundle.getString("All"));
		keys.add(1, bundle.getString("Only_Voice_Calls"));
		keys.add(2, bundle.getString("Only_Video_Calls"));
		// The bound is the fixed count 3 rather than keys.size(), so adding a label to keys also
		// requires raising this limit.
		for (Integer i = 0; i < 3; i++) {
			Map<String, String> maps = new HashMap<>();
			maps.put("text", keys.get(i));
			maps.put("value", i.toString());
			result.add(maps);
		}
		return result;
	}

}
