/*
 * Pairs a column-resolving step with a row query, both driven by the same
 * CallListReportNuxtRequest, and returns rows as NumberAllCallEntity like the all-call
 * repositories.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryNumberDateReportRepository {
    /**
     * Returns nothing and declares the checked UnprocessableEntityException, so every caller must
     * catch or rethrow it; getCallList declares no checked exception.
     */
    void resolveDColumns(CallListReportNuxtRequest reportRequest) throws UnprocessableEntityException;
    List<NumberAllCallEntity> getCallList(CallListReportNuxtRequest reportRequest);
}
