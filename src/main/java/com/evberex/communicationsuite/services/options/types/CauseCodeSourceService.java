/*
 * Builds the cause code source filter options for a locale: an "All" entry followed by four source
 * entries. All labels are translated from the "messages" bundle, and all values are strings.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.services.interfaces.options.ICauseCodeSourceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CauseCodeSourceService implements ICauseCodeSourceService {

	@Override
	public List<Map<String, String>> list(String locale) {
		List<Map<String, String>> result = new ArrayList<>();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

		Map<String, String> map = new HashMap<>();
		map.put("text", bundle.getString("All"));
		// The "All" entry uses "-1" so it cannot clash with the source values "0" to "3".
		map.put("value", "-1");
		result.add(map);
		Map<String, String> maps2 = new HashMap<>();
		// Source labels come from the keys cause_code_source_value0 to cause_code_source_value3,
		// each paired with its matching digit as the value.
		maps2.put("text", bundle.getString("cause_code_source_value0"));
		maps2.put("value", "0");
		result.add(maps2);

		Map<String, String> maps = new HashMap<>();
		maps.put("text", bundle.getString("cause_code_source_value1"));
		maps.put("value", "1");
		result.add(maps);

		Map<String, String> maps1 = new HashMap<>();
		maps1.put("text", bundle.getString("cause_code_source_value2"));
		maps1.put("value", "2");
		result.add(maps1);

		Map<String, String> maps3 = new HashMap<>();
		maps3.put("text", bundle.getString("cause_code_source_value3"));
		maps3.put("value", "3");
		result.add(maps3);
		// The result order is fixed: "-1", "0", "1", "2", "3".
		return result;
	}

}
