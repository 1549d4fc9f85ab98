/*
 * Declares fetching all CauseCode entries grouped under string keys in a map.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.CauseCode;

import java.util.List;
import java.util.Map;

public interface ICauseCodeService {
    Map<String, List<CauseCode>> findAll();
}
