/*
 * Declares one lookup that maps string request parameters to a keyed result map of filter
 * functions.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import java.util.Map;

public interface IFilterFunctionsService {
    Map<String,Object> getFilterFunctions(Map<String,String> params);
}
