/*
 * Declares two calls that take the same CallListReportNuxtRequest: getCallList returns a list of
 * InternalCallReportNuxtEntity rows, and getTotal returns a single CountsOfInternalCallReports, so
 * one request object can drive both the rows and their totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.Internal;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IInternalCallReportNuxtRepository {
    List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest request);
    CountsOfInternalCallReports getTotal(CallListReportNuxtRequest request);
}
