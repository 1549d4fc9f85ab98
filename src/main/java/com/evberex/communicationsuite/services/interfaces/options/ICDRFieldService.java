/*
 * Declares fetching all CDRField entries grouped under string keys in a map.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.CDRField;

import java.util.List;
import java.util.Map;

public interface ICDRFieldService {

    Map<String,List<CDRField>> findAll();
}
