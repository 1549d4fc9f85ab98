/*
 * Declares a read contract over a CallListReportRequest, with getQueueTimeReport returning sent
 * favourite report rows and getTotal returning a CountsOfSentFavouriteReport from the same request
 * type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISentFavouriteReportQueueTimeRepository {

    List<SentFavouriteReport> getQueueTimeReport(CallListReportRequest request);
    CountsOfSentFavouriteReport getTotal(CallListReportRequest request);

}
