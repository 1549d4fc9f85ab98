/*
 * Produces localized date-range choices for a selector, each a map with "text" from the "messages"
 * bundle and an integer "value" code. The type argument picks one of two fixed lists: "travel"
 * yields 16 entries, including bill-period and tomorrow options, and any other type, including
 * null, yields 11 general entries. The order of the add calls is the display order. Each entry is
 * built by addMap.
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.enums.Date;
import com.evberex.communicationsuite.services.interfaces.options.IDateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class DateService implements IDateService {

    @Override
    public List<Map<String, Object>> list(String locale, String type) {
        List<Map<String, Object>> result = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Objects.nonNull makes a null type fall through to the general list. The comparison is
        // case-sensitive, so "Travel" also gets the general list.
        if(Objects.nonNull(type) && type.equals("travel")) {
            result.add(addMap(bundle.getString(Date.STARTING_TODAY.getValue()), 20)); // Yolculuğa başlanan günden itibaren
            result.add(addMap(bundle.getString(Date.LAST_BEGINNING_BILL_PERIOD.getValue()), 21)); // Son Fatura döneminin başlangıcından itibaren
            result.add(addMap(bundle.getString(Date.TOMORROW.getValue()), 24)); // Yarından itibaren
            result.add(addMap(bundle.getString(Date.TODAY.getValue()), 1));
            result.add(addMap(bundle.getString(Date.YESTERDAY.getValue()), 2));
            // THIS_WEEK is coded 25 in the travel list but 3 in the general list. The same label
            // therefore carries a different value depending on type, and the value must be read
            // together with the type that produced it.
            result.add(addMap(bundle.getString(Date.THIS_WEEK.getValue()), 25));
            result.add(addMap(bundle.getString(Date.LAST_WEEK.getValue()), 4));
            result.add(addMap(bundle.getString(Date.LAST_BILL_PERIOD.getValue()), 22)); // Son Fatura döneminden itibaren
            result.add(addMap(bundle.getString(Date.BEGINNING_BILL_PERIOD.getValue()), 26)); // Bu Fatura döneminden itibaren
            result.add(addMap(bundle.getString(Date.THIS_MONTH.getValue()), 5));
            result.add(addMap(bundle.getString(Date.PREVIOUS_BILL_PERIOD.getValue()), 23)); // Bir önceki Fatura döneminden itibaren
            result.add(addMap(bundle.getString(Date.LAST_MONTH.getValue()), 6));
            // BEFORE_PARAMETER, THIS_YEAR, INTERVAL and ALL_RECORDS keep the codes 15, 7, 9 and 8
            // in both lists.
            result.add(addMap(bundle.getString(Date.BEFORE_PARAMETER.getValue()), 15));
            result.add(addMap(bundle.getString(Date.THIS_YEAR.getValue()), 7));
            result.add(addMap(bundle.getString(Date.INTERVAL.getValue()), 9));
            result.add(addMap(bundle.getString(Date.ALL_RECORDS.getValue()), 8));
        } else {
            result.add(addMap(bundle.getString(Date.TODAY.getValue()), 1));
            result.add(addMap(bundle.getString(Date.YESTERDAY.getValue()), 2));
            result.add(addMap(bundle.getString(Date.THIS_WEEK.getValue()), 3));
            result.add(addMap(bundle.getString(Date.LAST_WEEK.getValue()), 4));
            result.add(addMap(bundle.getString(Date.THIS_MONTH.getValue()), 5));
            result.add(addMap(bundle.getString(Date.LAST_MONTH.getValue()), 6));
            // LAST_IN_MINUTE (13) appears only in the general list.
            result.add(addMap(bundle.getString(Date.LAST_IN_MINUTE.getValue()), 13));
            result.add(addMap(bundle.getString(Date.BEFORE_PARAMETER.getValue()), 15));
            result.add(addMap(bundle.getString(Date.THIS_YEAR.getValue()), 7));
            result.add(addMap(bundle.getString(Date.INTERVAL.getValue()), 9));
            result.add(addMap(bundle.getString(Date.ALL_RECORDS.getValue()), 8));
        }
        return result;
    }

    /**
     * Builds a fresh mutable map for every call, so entries share no state with one another.
     */
    public Map<String, Object> addMap(String text, int value) {
        Map<String, Object> maps = new HashMap<>();
        maps.put("text", text);
        maps.put("value", value);
        return maps;
    }

}
