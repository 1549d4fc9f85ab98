/*
 * Declares row and count queries over a SentFavouriteReportRequest plus a Boolean named active;
 * unlike its siblings, the row query returns SentFavouriteNuxtReport objects rather than
 * SentFavouriteReport, while getTotal still returns a CountsOfSentFavouriteReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteNuxtReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;

import java.util.List;

public interface ISentFavouriteReportServerNuxtRepository {
    List<SentFavouriteNuxtReport> getServerReport(SentFavouriteReportRequest request, Boolean active);
    CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request, Boolean active);
}
