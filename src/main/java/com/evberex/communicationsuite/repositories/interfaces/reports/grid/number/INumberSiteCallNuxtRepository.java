/*
 * Declares getCallList over a CallListReportNuxtRequest, returning NumberSiteCallEntity rows
 * rather than the NumberAllCallEntity rows other getCallList methods return.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberSiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface INumberSiteCallNuxtRepository {
    List<NumberSiteCallEntity> getCallList(CallListReportNuxtRequest model);
}
