/*
 * Declares listing call directory entries as maps, given a filters string and a language.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.List;
import java.util.Map;

public interface IBasicCallDirectoryService {

    public List<Map<Object, Object>> list(String filters, String language);
}
