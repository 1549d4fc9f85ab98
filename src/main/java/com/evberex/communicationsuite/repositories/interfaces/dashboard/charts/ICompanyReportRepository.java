/*
 * Declares one lookup that maps a CallListReportRequest to a list of SummaryCompanyCallEntity
 * rows; its Nuxt twin differs only in taking CallListReportNuxtRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICompanyReportRepository
{
    List<SummaryCompanyCallEntity> getCompanyCosts(CallListReportRequest request);
}
