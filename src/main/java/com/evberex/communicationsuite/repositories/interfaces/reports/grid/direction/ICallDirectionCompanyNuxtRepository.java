/*
 * Declares a repository contract with two queries. Each takes a CallListReportNuxtRequest and
 * returns a list of CallDirectionNuxtEntity rows. Implementations decide how the request filters
 * and groups them.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICallDirectionCompanyNuxtRepository {
    List<CallDirectionNuxtEntity> getCompanyCallList(CallListReportNuxtRequest request);
    List<CallDirectionNuxtEntity> getInternalPieChart(CallListReportNuxtRequest request);
}
