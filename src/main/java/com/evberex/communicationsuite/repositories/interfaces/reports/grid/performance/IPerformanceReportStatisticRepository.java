/*
 * Declares one statistic query returning PerformanceReportStatisticEntity rows from a
 * CallListReportRequest and a DecryptedPerformanceReportUtilEntity, with no servlet request
 * parameter.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilEntity;
import com.evberex.communicationsuite.models.entities.PerformanceReportStatisticEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPerformanceReportStatisticRepository {
    /**
     * pkId and newFlagControlCheckBoxId are boxed Integers, so a caller may pass null where an int
     * would not allow it.
     */
    List<PerformanceReportStatisticEntity> getCallList(CallListReportRequest model, DecryptedPerformanceReportUtilEntity decryptedPerformanceReportUtilEntity, Integer pkId, Integer newFlagControlCheckBoxId);
}
