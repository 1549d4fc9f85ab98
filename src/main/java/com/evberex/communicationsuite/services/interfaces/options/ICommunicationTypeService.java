/*
 * Declares listing communication types for a language as string-to-string maps.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface ICommunicationTypeService {

    public List<Map<String, String>> list(String lang);
}
