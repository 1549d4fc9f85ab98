/*
 * Declares three queries over one CallListReportNuxtRequest. getCallList and getCallDetails return
 * lists of HuntCalleeGroupEntity, while getTotal returns a single CountsOfHuntGroupReport. The
 * non-Nuxt variant returns HuntCalleeEntity and has no getCallDetails.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeGroupEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IHuntCalleeAllGroupNuxtRepository {
    List<HuntCalleeGroupEntity> getCallList(CallListReportNuxtRequest request);
    List<HuntCalleeGroupEntity> getCallDetails(CallListReportNuxtRequest request);
    CountsOfHuntGroupReport getTotal(CallListReportNuxtRequest request);
}
