/*
 * Declares a read contract for sent favourite reports over a CallListReportRequest: getAllReport
 * returns the report rows, and getTotal returns a CountsOfSentFavouriteReport for the same request
 * type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISentFavouriteReportAllRepository {

    List<SentFavouriteReport> getAllReport(CallListReportRequest request);
    CountsOfSentFavouriteReport getTotal(CallListReportRequest request);

}
