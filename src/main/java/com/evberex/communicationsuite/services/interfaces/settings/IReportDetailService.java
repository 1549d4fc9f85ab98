/*
 * Declares one lookup that turns a base report request and a language string into named lists of
 * generic filter entries.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;

import java.util.List;
import java.util.Map;

public interface IReportDetailService {
    Map<String, List<GenericFilterModal>> getDetailValues(BaseReportRequest reportRequest, String language);
}
