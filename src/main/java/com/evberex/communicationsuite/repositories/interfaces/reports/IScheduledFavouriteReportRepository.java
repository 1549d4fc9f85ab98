/*
 * Declares links between scheduled reports and favourite reports. Links are looked up by report
 * and user id or by scheduled report id, saved in two ways, and removed in bulk for a user.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.models.reports.ScheduledFavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;

import java.util.ArrayList;
import java.util.List;

/****************************************************************************
 * Interface for performing INSERT & SELECT operations on SCHEDULED_FAVOURITE Table
 *****************************************************************************/
public interface IScheduledFavouriteReportRepository {

    List<ScheduledFavouriteReport> getScheduledFavouriteReport(Long reportId, Long userId);

    void save(ArrayList<Object> selectedFIds, long scheduledReportId);

    /**
     * Overload of save that, unlike the id-list variant, takes receivers, new and old
     * ScheduledReport objects and an isUpdate flag.
     */
    void save(final List<String> receivers, final ScheduledReport newScheduledReport, final ScheduledReport oldScheduledReport, final boolean isUpdate);

    void removeAllScheduledFav(Long userId);

    List<Integer> getFavouriteReportIdByScheduledReportId(Integer scheduledReportId);

}
