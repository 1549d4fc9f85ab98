/*
 * Supplies two option lists for a locale, each entry a text/value map with an Integer value and a
 * label from the "messages" bundle. list numbers the four transfer stages by position, while
 * answerStatusList uses fixed codes.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.services.interfaces.options.ITransferStatusService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class TransferStatusService implements ITransferStatusService {

	@Override
	public List<Map<String, Object>> list(String locale) {
		List<Map<String, Object>> result = new ArrayList<>();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

		// Insertion order sets the values: Single_call 0, Transfer_start 1, Transfer_continue 2,
		// Transfer_end 3.
		ArrayList<String> keys = new ArrayList<>();
		keys.add(bundle.getString("Single_call"));
		keys.add(bundle.getString("Transfer_start"));
		keys.add(bundle.getString("Transfer_continue"));
		keys.add(bundle.getString("Transfer_end"));

		for (Integer i = 0; i < keys.size(); i++) {
			Map<String, Object> maps = new HashMap<>();
			maps.put("text", keys.get(i));
			// The value is the Integer index itself, not its string form.
			maps.put("value", i);
			result.add(maps);
		}
		return result;
	}

	@Override
	public List<Map<String, Object>> answerStatusList(String locale) {
		List<Map<String, Object>> result = new ArrayList<>();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

		// 0 = Total Cevapsız
		Map<String, Object> maps = new HashMap<>();
		maps.put("text", bundle.getString("Total_Unanswered"));
		maps.put("value", 0);
		result.add(maps);

		// 20 = Cevapsız
		maps = new HashMap<>();
		// A new map is made before each entry; refilling the previous one would overwrite an entry
		// already added to result.
		maps.put("text", bundle.getString("extension_didnt_answer"));
		maps.put("value", 20);
		result.add(maps);

		// 28 = Meşgul
		maps = new HashMap<>();
		maps.put("text", bundle.getString("Busy"));
		maps.put("value", 28);
		result.add(maps);

		// 30 = Kısa Süreli
		maps = new HashMap<>();
		maps.put("text", bundle.getString("Short_duration"));
		maps.put("value", 30);
		result.add(maps);

		// 29 = Arızalı
		maps = new HashMap<>();
		maps.put("text", bundle.getString("Fault"));
		maps.put("value", 29);
		result.add(maps);

		// 10 = Cevaplanan Görüşme
		maps = new HashMap<>();
		maps.put("text", bundle.getString("Answered_contact"));
		maps.put("value", 10);
		result.add(maps);

		// Six entries are returned, in display order.
		return result;
	}

}
