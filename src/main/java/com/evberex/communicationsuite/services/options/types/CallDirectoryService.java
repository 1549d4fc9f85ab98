/*
 * Turns every CallDirectory constant into a text/value option, translating its getValue() key
 * through the "messages" bundle for the given locale.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.enums.CallDirectory;
import com.evberex.communicationsuite.services.interfaces.options.ICallDirectoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class CallDirectoryService implements ICallDirectoryService {

	@Override
	public List<Map<String, Object>> list(String locale) {
		List<Map<String, Object>> result = new ArrayList<>();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
		for (CallDirectory c : CallDirectory.values()) {
			Map<String, Object> maps = new HashMap<>();
			// Each constant's key must exist in the bundle, or getString throws
			// MissingResourceException.
			maps.put("text", bundle.getString(c.getValue()));
			// The value is the constant's ordinal, so reordering or inserting enum constants
			// changes the numbers clients receive.
			maps.put("value", c.ordinal());
			result.add(maps);
		}
		return result;
	}

}
