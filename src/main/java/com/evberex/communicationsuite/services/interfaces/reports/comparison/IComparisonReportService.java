/*
 * Declares lookup, generation and maintenance of comparison reports. Listing filters by a
 * personnel request plus a date range given as strings with a time zone. Generation and single
 * lookup take the same request type with a report id and return a grid response or a single
 * entity. Adding and updating take a ComparisonReportRequest, and those two together with delete
 * declare BadRequestException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.comparison;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReport;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;

import java.util.List;

public interface IComparisonReportService {

    List<ComparisonReport> getReports(PersonnelListReportRequest listReportRequest, String fromDate, String toDate, String timeZone);

    GridResponse<ReportModel> generateComparisonReport(PersonnelListReportRequest personnelListReportRequest, Integer compReportId);

    ComparisonReport getReportById(PersonnelListReportRequest personnelListReportRequest, Integer compReportId);

    void addNewReport(ComparisonReportRequest comparisonReportRequest) throws BadRequestException;

    void update(ComparisonReportRequest favouriteReportRequest) throws BadRequestException;

    void delete(Integer compReportId) throws BadRequestException;
}
