/*
 * Declares a repository contract of three queries, each mapping one CallListReportRequest to a
 * list of CallDirectionEntity rows. Unlike the Nuxt variant, it adds getPersonnelPieChart and uses
 * the non-Nuxt request and entity types.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallDirectionCompanyRepository {
    List<CallDirectionEntity> getCompanyCallList(CallListReportRequest request);
    List<CallDirectionEntity> getInternalPieChart(CallListReportRequest request);

    List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request);
}
