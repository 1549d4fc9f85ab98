/*
 * Declares the current-usage queries: list forms that take a request and a ResourceBundle, lookups
 * by number that return CurrentUsageResponse rows, graph data grouped under string keys, and a
 * lookup from company ids to integers.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public interface ICurrentUsageReportRepository {
    /**
     * Both list methods share one parameter list, including the detail and extra flags, so a
     * caller can switch between them without changing its arguments.
     */
    List<CurrentUsage> getCurrentUsage(final ResourceBundle fieldNames, CurrentUsageReportRequest request, boolean detail, boolean extra);
    List<CurrentUsage> getCurrentUsageList(final ResourceBundle fieldNames, CurrentUsageReportRequest request, boolean detail, boolean extra);
    List<CurrentUsageResponse> getCurrentUsageByNumber(final ResourceBundle fieldNames, CurrentUsageReportRequest request, String number);
    /**
     * The two graph methods return maps from a string key to response lists, not flat lists, so a
     * caller gets several keyed lists from one call.
     */
    Map<String, List<CurrentUsageResponse>> getAllCurrentUsageGraphs(CurrentUsageReportRequest request, String number);
    Map<String, List<CurrentUsageResponse>> getAllJobOrdersInfoGraphs(CurrentUsageReportRequest request, String number);
    List<CurrentUsageResponse> getLinesUsageGraphs(CurrentUsageReportRequest request, String number);

    /**
     * These two take only a number and no request, so nothing set on a report request can narrow
     * their results.
     */
    List<CurrentUsageResponse> getJobOrdersInfo(String number);
    List<CurrentUsageResponse> getTravelsInfo(String number);

    /**
     * Takes a list of company ids and returns a list of Integer values.
     */
    List<Integer> findTcellBillDaysByCompanyIds(List<Integer> companyIds);

}
