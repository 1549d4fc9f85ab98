/*
 * Declares getCallList over a CallListReportRequest, returning NumberSiteCallEntity rows; the Nuxt
 * twin keeps the same name and result type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberSiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface INumberSiteCallRepository {
    List<NumberSiteCallEntity> getCallList(CallListReportRequest model);
}
