/*
 * Declares two queries over one CallListReportRequest. getCallList returns a list of
 * HuntCalleeEntity rows, and getTotal returns a single CountsOfHuntGroupReport rather than a list.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntCalleeAllGroupRepository {
    List<HuntCalleeEntity> getCallList(CallListReportRequest request);
    CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
