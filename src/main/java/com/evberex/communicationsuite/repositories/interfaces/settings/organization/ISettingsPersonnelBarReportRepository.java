/*
 * Declares three bar-chart queries with one shared signature (a PersonnelListReportRequest and a
 * User), each returning a list of BarChartReportEntity; callers choose the ordering by picking the
 * method, not through an argument.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ISettingsPersonnelBarReportRepository {
    List<BarChartReportEntity> getBarChartOfUpdatedOnOrder(PersonnelListReportRequest personnelListReportRequest, User user);

    List<BarChartReportEntity> getBarChartOfLoginDateOrder(PersonnelListReportRequest personnelListReportRequest, User user);

    List<BarChartReportEntity> getBarChartOfCreatedByOrder(PersonnelListReportRequest personnelListReportRequest, User user);
}
