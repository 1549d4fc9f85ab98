/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of SummaryCompanyCallEntity
 * rows; ICompanyReportRepository declares the same method for CallListReportRequest instead.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICompanyReportNuxtRepository
{
    List<SummaryCompanyCallEntity> getCompanyCosts(CallListReportNuxtRequest request);
}
