/*
 * Contract for the department date summary: resolveDColumns does setup work on a
 * CallListReportNuxtRequest, and getCallList returns SummaryDepartmentCallNuxtEntity rows for that
 * request.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryDepartmentDateReportNuxtRepository {
    /**
     * Returns nothing and throws the checked UnprocessableEntityException, so callers must catch
     * or declare it; getCallList declares no checked exception.
     */
    void resolveDColumns(CallListReportNuxtRequest callListReportNuxtRequest) throws UnprocessableEntityException;

    List<SummaryDepartmentCallNuxtEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest);
}
