/*
 * Declares a statistic query that, unlike the non-Nuxt version, also receives the
 * HttpServletRequest, giving implementations access to the incoming servlet request alongside the
 * report model.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilNuxtEntity;
import com.evberex.communicationsuite.models.entities.PerformanceReportStatisticEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IPerformanceReportStatisticNuxtRepository {
    /**
     * Besides the servlet request, this takes a decrypted utility entity and two Integer ids; as
     * boxed Integers, pkId and newFlagControlCheckBoxId can be null.
     */
    List<PerformanceReportStatisticEntity> getCallList(HttpServletRequest httpServletRequest, CallListReportNuxtRequest model, DecryptedPerformanceReportUtilNuxtEntity decryptedPerformanceReportUtilNuxtEntity, Integer pkId, Integer newFlagControlCheckBoxId);
}
