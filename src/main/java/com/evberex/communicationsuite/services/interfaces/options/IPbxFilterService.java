/*
 * Declares fetching all PbxFilter entries for a language.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.PbxFilter;

import java.util.List;

public interface IPbxFilterService {

    public List<PbxFilter> findAll(String language);
}
