/*
 * Declares a single lookup that turns a base report request into named lists of generic filter
 * entries, keyed by string.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;

import java.util.List;
import java.util.Map;

public interface IDateDetailService {
    Map<String, List<GenericFilterModal>> getDetailValues(BaseReportRequest reportRequest) ;
}
