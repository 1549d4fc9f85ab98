/*
 * Pairs getAllReport with getTotal like ISentFavouriteReportAllRepository, but both take a
 * SentFavouriteReportRequest, so callers of one interface cannot pass their request to the other.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;

import java.util.List;

public interface ISentFavouriteReportAllNuxtRepository {
    List<SentFavouriteReport> getAllReport(SentFavouriteReportRequest request);
    CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request);
}
