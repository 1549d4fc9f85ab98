/*
 * Declares listing date options of a given type for a language.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface IDateService {
    List<Map<String, Object>> list(String type, String lang);

}
