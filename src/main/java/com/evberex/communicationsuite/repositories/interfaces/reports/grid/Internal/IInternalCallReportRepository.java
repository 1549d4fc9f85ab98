/*
 * Has the same shape as the Nuxt variant but uses CallListReportRequest and
 * InternalCallReportEntity. getTotal returns the same CountsOfInternalCallReports type, so code
 * that handles totals can take results from either interface.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.Internal;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IInternalCallReportRepository {
    List<InternalCallReportEntity> getCallList(CallListReportRequest request);
    CountsOfInternalCallReports getTotal(CallListReportRequest request);
}
