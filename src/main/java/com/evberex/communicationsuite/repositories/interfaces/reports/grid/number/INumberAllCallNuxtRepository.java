/*
 * Declares a repository contract whose three operations all take the same
 * CallListReportNuxtRequest: two return lists of NumberAllCallEntity rows and one returns a
 * CountsOfReports result.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface INumberAllCallNuxtRepository {
    List<NumberAllCallEntity> getCallList(CallListReportNuxtRequest model);
    /**
     * Takes the same request as getCallList but yields one CountsOfReports object instead of a
     * list.
     */
    CountsOfReports getTotal(CallListReportNuxtRequest model);
    List<NumberAllCallEntity> getCallNumberDetail(CallListReportNuxtRequest model);
}
