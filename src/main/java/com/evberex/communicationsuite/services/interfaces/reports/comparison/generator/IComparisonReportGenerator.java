/*
 * Declares one step that turns a ComparisonReport entity into a GridResponse of ReportModel rows;
 * unlike the service method of the same name, it receives the entity itself rather than a request
 * and an id.
 */
package com.evberex.communicationsuite.services.interfaces.reports.comparison.generator;

import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReport;

public interface IComparisonReportGenerator {

    GridResponse<ReportModel> generateComparisonReport(ComparisonReport report);
}
