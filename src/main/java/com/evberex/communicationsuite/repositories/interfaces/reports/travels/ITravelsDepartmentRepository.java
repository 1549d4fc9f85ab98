/*
 * Declares department-scoped travel queries on an OrganizationGsm filter: a list that also takes a
 * page id, a total as CountsOfReports, and bar chart entities.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.travels;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;

import java.util.List;

public interface ITravelsDepartmentRepository {
    public List<TravelsReportResponse> getTravelsList(OrganizationGsm organizationGsm, Integer pageId);

    CountsOfReports getTotal(OrganizationGsm organizationGsm);

    /**
     * Bar data takes only the filter, with no page id.
     */
    List<BarChartReportEntity> getDepartmentBar(OrganizationGsm organizationGsm);
}
