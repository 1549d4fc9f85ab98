/*
 * Declares two queries over one CallListReportRequest: getCallList returns HuntCalleeEntity rows
 * and getTotal returns one CountsOfHuntGroupReport. Unlike its sibling variants, it also declares
 * getHuntId, which takes a String number and returns a boxed Long.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntCalleePersonGroupRepository {
    List<HuntCalleeEntity> getCallList(CallListReportRequest request);
    CountsOfHuntGroupReport getTotal(CallListReportRequest request);
    Long getHuntId(String number);
}
