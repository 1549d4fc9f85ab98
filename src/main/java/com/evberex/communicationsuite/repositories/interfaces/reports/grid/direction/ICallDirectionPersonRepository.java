/*
 * Declares two queries that each take a CallListReportRequest and return a list of
 * CallDirectionEntity rows. Unlike the company, department and site variants, it declares no
 * getPersonnelPieChart.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallDirectionPersonRepository {
    List<CallDirectionEntity> getPersonCallList(CallListReportRequest request);
    List<CallDirectionEntity> getInternalPieChart(CallListReportRequest request);
}
