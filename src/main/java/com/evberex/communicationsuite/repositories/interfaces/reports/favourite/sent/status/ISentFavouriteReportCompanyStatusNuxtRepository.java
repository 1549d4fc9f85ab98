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
 * Like ISentFavouriteReportCompanyStatusRepository, except that both methods take a
 * SentFavouriteReportRequest rather than a CallListReportRequest.
 */
public interface ISentFavouriteReportCompanyStatusNuxtRepository {

    List<SentFavouriteReport> getCompanyReport(SentFavouriteReportRequest request);
    /**
     * A class implementing both request variants overloads getTotal by parameter type, so a bare
     * null argument is ambiguous there.
     */
    CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request);

}
