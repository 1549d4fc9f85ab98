/*
 * Declares a row query returning a list of SentFavouriteReport and a totals query returning one
 * CountsOfSentFavouriteReport; implementations must supply both.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

/**
 * getSiteReport and getTotal take the same CallListReportRequest type, so one request object
 * can supply both calls.
 */
public interface ISentFavouriteReportSiteTypeRepository {

    List<SentFavouriteReport> getSiteReport(CallListReportRequest request);
    /**
     * Same signature as getTotal in the sibling interfaces, so a class implementing several shares
     * one getTotal.
     */
    CountsOfSentFavouriteReport getTotal(CallListReportRequest request);

}
