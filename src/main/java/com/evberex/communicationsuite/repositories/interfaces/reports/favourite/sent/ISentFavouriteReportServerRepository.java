/*
 * Declares row and count queries for sent favourite reports over a CallListReportRequest; unlike
 * the sibling interfaces, getServerReport and getTotal both also take a Boolean named active.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISentFavouriteReportServerRepository {

    List<SentFavouriteReport> getServerReport(CallListReportRequest request, Boolean active);
    CountsOfSentFavouriteReport getTotal(CallListReportRequest request, Boolean active);

}
