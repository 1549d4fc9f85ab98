/*
 * Declares company-scoped travel report queries: a paged list, a total count and bar chart data.
 * It also covers a detail distribution whose date bounds and bars are both shaped by a
 * TravelDetailDistributionStrategy.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.travels;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.DateRangeBounds;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.reports.travels.detail.TravelDetailDistributionStrategy;

import java.util.List;

public interface ITravelsCompanyRepository {
    public List<TravelsReportResponse> getTravelsList(OrganizationGsm organizationGsm, Integer pageId);

    CountsOfReports getTotal(OrganizationGsm organizationGsm);

    List<BarChartReportEntity> getCompanyBar(OrganizationGsm organizationGsm);

    /**
     * Returns date range bounds for the given strategy; the bar query takes the same strategy
     * type, so a caller can pair bounds with matching bars.
     */
    DateRangeBounds getDetailDistributionDateBounds(OrganizationGsm organizationGsm,
                                                    TravelDetailDistributionStrategy strategy);

    /**
     * Adds an interval string and a User; no other method here receives a user.
     */
    List<BarChartReportEntity> getDetailDistributionBar(OrganizationGsm organizationGsm,
                                                        TravelDetailDistributionStrategy strategy,
                                                        String interval,
                                                        User user);
}
