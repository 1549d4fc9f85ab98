/*
 * Single-method contract turning a CallListReportRequest into NumberCompanyCallEntity rows,
 * mirroring the Nuxt interface that takes CallListReportNuxtRequest under the same method name.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface INumberCompanyCallRepository {
    List<NumberCompanyCallEntity> getCompanyCallList(CallListReportRequest model);
}
