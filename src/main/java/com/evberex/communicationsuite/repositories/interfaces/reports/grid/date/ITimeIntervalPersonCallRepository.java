/*
 * Pairs a TimeIntervalCallEntity list query with a CountsOfReports total, both taking a request
 * and a size.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ITimeIntervalPersonCallRepository {

    /**
     * size is a boxed Integer and may be null; getTotal takes the same two arguments, so the rows
     * and their total can come from one argument set.
     */
    List<TimeIntervalCallEntity> getPersonCallList(CallListReportRequest callReportRequest, Integer size);

    CountsOfReports getTotal(CallListReportRequest callListReportRequest, Integer size);

}
