/*
 * Declares CRUD operations for comparison reports. Listing and single lookup take a
 * PersonnelListReportRequest, writes take a ComparisonReportRequest, and deletion and creator
 * lookup use an Integer report id.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.comparison;

import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReport;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;

import java.util.List;

public interface IComparisonReportRepository {

    /**
     * Page, size and sort arrive as raw strings, not numbers.
     */
    List<ComparisonReport> getComparisonReportList(PersonnelListReportRequest reportRequest, String page, String size, String sort);

    ComparisonReport getReportById(PersonnelListReportRequest reportRequest, Integer descendant);

    void addNewReport(ComparisonReportRequest request);

    void update(ComparisonReportRequest comparisonReportRequest);

    void delete(Integer comparisonReportId);

    Integer getCreatorUserIdByReportId(Integer reportId);
}
