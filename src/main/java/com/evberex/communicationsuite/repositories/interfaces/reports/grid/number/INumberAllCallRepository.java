/*
 * Same contract shape as the Nuxt variant but keyed on CallListReportRequest, offering only the
 * row list and the CountsOfReports result, with no getCallNumberDetail counterpart.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface INumberAllCallRepository {
    List<NumberAllCallEntity> getCallList(CallListReportRequest model);
    CountsOfReports getTotal(CallListReportRequest model);

}
