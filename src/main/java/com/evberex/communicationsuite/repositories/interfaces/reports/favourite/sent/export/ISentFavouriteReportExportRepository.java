/*
 * Declares a single query that turns a CallListReportRequest into a list of sent favourite report
 * rows, with no getTotal companion.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.export;

import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISentFavouriteReportExportRepository {

    List<SentFavouriteReport> getReport(CallListReportRequest request);

}
