/*
 * Pairs two queries over the same request and size: one returns TimeIntervalCallEntity rows, the
 * other a CountsOfReports total.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ITimeIntervalAllCallRepository {
    /**
     * size is a boxed Integer and may be null; getCallList takes the same two arguments, so a
     * total and its rows can come from one argument set.
     */
    CountsOfReports getTotal(CallListReportRequest callListReportRequest, Integer size);

    List<TimeIntervalCallEntity> getCallList(CallListReportRequest callReportRequest, Integer size);
}
