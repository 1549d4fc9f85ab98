/*
 * Declares fetching contact report statuses for a language as one map.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import java.util.Map;

public interface IContactReportStatusService {

    public Map<Object, Object> contactStatusList(String language);
}
