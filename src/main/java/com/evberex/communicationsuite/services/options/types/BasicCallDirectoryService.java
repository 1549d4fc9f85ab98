/*
 * Lists call directory choices for a page, with labels from the "messages" bundle for the given
 * locale and each value being the entry's list position as a string.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.services.interfaces.options.IBasicCallDirectoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class BasicCallDirectoryService implements IBasicCallDirectoryService {

	@Override
	public List<Map<Object, Object>> list(String locale, String pageId) {
		List<Map<Object, Object>> result = new ArrayList<>();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
		ArrayList<String> keys = new ArrayList<>();
		keys.add(0, bundle.getString("Undefined"));
		keys.add(1, bundle.getString("Business_Numbers"));

		// No Employee in person report page
		if (!pageId.equals("report.customer.performance.person")) {
			keys.add(2, bundle.getString("Employee"));
		}
		
		// Values follow position: on the person performance report only "0" and "1" are produced,
		// elsewhere "0", "1" and "2", with "2" as Employee.
		for (Integer i = 0; i < keys.size(); i++) {
			Map<Object, Object> maps = new HashMap<>();
			maps.put("text", keys.get(i));
			maps.put("value", i.toString());
			result.add(maps);
		}
		return result;
	}

}
