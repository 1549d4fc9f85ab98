/*
 * Declares a single lookup from a CallListReportNuxtRequest to NumberDepartmentCallEntity rows,
 * matching the method name of the CallListReportRequest-based interface in this package.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface INumberDepartmentCallNuxtRepository {
    List<NumberDepartmentCallEntity> getDepartmentCallList (CallListReportNuxtRequest model);
}
