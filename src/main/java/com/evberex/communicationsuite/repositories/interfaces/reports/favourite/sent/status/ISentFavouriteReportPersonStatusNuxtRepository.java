/*
 * Declares a row query returning a list of SentFavouriteReport and a totals query returning one
 * CountsOfSentFavouriteReport, both keyed on SentFavouriteReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;

import java.util.List;

/**
 * Like ISentFavouriteReportPersonStatusRepository, except that both methods take a
 * SentFavouriteReportRequest rather than a CallListReportRequest.
 */
public interface ISentFavouriteReportPersonStatusNuxtRepository {

    List<SentFavouriteReport> getPersonReport(SentFavouriteReportRequest request);
    /**
     * A class implementing both request variants overloads getTotal by parameter type, so a bare
     * null argument is ambiguous.
     */
    CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request);

}
