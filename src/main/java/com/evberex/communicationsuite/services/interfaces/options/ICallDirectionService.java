/*
 * Declares listing call directions for a language as string-keyed maps.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface ICallDirectionService {
    public List<Map<String, Object>> list(String lang);

}
