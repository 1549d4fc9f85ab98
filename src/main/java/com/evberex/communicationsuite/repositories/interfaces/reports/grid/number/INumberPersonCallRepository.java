/*
 * One-method contract returning NumberPersonCallEntity rows for a CallListReportRequest, paired
 * with a Nuxt interface of identical method name.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface INumberPersonCallRepository {
    List<NumberPersonCallEntity> getPersonCalls(CallListReportRequest model);
}
