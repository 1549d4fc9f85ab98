/*
 * Declares one lookup that turns a Spring MultiValueMap of request parameters and a language into
 * named lists of generic filter entries, and may throw UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.options.GenericFilterModal;

import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface IValueFilterService {
    Map<String, List<GenericFilterModal>> getFilterValues(MultiValueMap<String, String> map, String language) throws UnprocessableEntityException;

}
