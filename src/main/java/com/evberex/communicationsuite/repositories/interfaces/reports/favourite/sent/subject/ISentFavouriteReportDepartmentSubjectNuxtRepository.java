/*
 * Declares a row query returning a list of SentFavouriteReport and a totals query returning one
 * CountsOfSentFavouriteReport, both keyed on SentFavouriteReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;

import java.util.List;

/**
 * Like ISentFavouriteReportDepartmentSubjectRepository, except that both methods take a
 * SentFavouriteReportRequest rather than a CallListReportRequest.
 */
public interface ISentFavouriteReportDepartmentSubjectNuxtRepository {

    List<SentFavouriteReport> getDepartmentReport(SentFavouriteReportRequest request);
    /**
     * A class implementing both request variants overloads getTotal by parameter type, so a bare
     * null argument is ambiguous there.
     */
    CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request);

}
