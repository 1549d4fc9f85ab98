/*
 * Declares one lookup that returns a JSON visibility object for a company id and report name.
 */
package com.evberex.communicationsuite.services.interfaces.reports;

import org.json.JSONObject;

public interface IReportOptionsCompanyService {
    JSONObject getVisibility(Integer companyId, String reportName);
}
