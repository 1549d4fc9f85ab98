/*
 * Declares listing call directory entries for a language as string-keyed maps.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface ICallDirectoryService {

    public List<Map<String, Object>> list(String language);

}
