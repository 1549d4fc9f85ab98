/*
 * One-method contract returning NumberPersonCallEntity rows for a CallListReportNuxtRequest,
 * paired with a non-Nuxt interface of identical method name.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface INumberPersonCallNuxtRepository {
    List<NumberPersonCallEntity> getPersonCalls(CallListReportNuxtRequest model);
}
