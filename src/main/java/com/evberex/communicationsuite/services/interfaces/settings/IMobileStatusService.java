/*
 * Declares a mobile status listing scoped by an int organization id, plus a form check on the same
 * request model.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;

public interface IMobileStatusService {
    ReportResponse findAll(MobileStatusRequest params, int  organizationId);

    /**
     * Declared with plain Exception, so callers must catch Exception to handle any failure.
     */
    void checkForm(MobileStatusRequest params) throws Exception;
}
