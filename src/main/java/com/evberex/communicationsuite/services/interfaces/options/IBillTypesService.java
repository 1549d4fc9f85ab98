/*
 * Declares three getters, one per bill type, each returning its items as string-keyed maps.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface IBillTypesService {
    List<Map<String, Object>> getType1Items();

    List<Map<String, Object>> getType2Items();

    List<Map<String, Object>> getType3Items();
}
