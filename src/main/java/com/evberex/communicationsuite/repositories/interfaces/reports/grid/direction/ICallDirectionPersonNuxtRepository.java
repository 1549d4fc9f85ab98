/*
 * Declares two queries, getPersonCallList and getInternalPieChart. Both take the same
 * CallListReportNuxtRequest and return lists of CallDirectionNuxtEntity rows, so one request can
 * feed both.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICallDirectionPersonNuxtRepository {
    List<CallDirectionNuxtEntity> getPersonCallList(CallListReportNuxtRequest request);
    List<CallDirectionNuxtEntity> getInternalPieChart(CallListReportNuxtRequest request);
}
