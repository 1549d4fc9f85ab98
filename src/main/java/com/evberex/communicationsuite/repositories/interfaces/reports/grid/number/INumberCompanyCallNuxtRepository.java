/*
 * Declares one query mapping a CallListReportNuxtRequest to a list of NumberCompanyCallEntity
 * rows; the non-Nuxt twin takes CallListReportRequest instead.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface INumberCompanyCallNuxtRepository {
    List<NumberCompanyCallEntity> getCompanyCallList(CallListReportNuxtRequest model);
}
