/*
 * Declares one cost-report query that takes a CallListReportRequest filter and returns
 * GosbCompanyPackageReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.models.entities.reports.GosbCompanyPackageReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IReportGosbRepository {

    List<GosbCompanyPackageReportEntity> getCostReport (CallListReportRequest filter);
}
