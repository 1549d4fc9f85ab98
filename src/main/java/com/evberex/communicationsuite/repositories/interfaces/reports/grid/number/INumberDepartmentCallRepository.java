/*
 * Declares a single lookup from a CallListReportRequest to NumberDepartmentCallEntity rows, with
 * the same method name as the interface that takes CallListReportNuxtRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface INumberDepartmentCallRepository {
    List<NumberDepartmentCallEntity> getDepartmentCallList (CallListReportRequest model);
}
