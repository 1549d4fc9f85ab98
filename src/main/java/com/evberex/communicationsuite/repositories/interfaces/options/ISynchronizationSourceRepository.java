/*
 * Declares one parameterless lookup returning sources as a list of string-to-string maps.
 */
package com.evberex.communicationsuite.repositories.interfaces.options;

import java.util.List;
import java.util.Map;

public interface ISynchronizationSourceRepository {

    List<Map<String, String>> getSyncSources();
}
