/*
 * Contract for date-based call summaries. All methods take a CallListReportNuxtRequest, and the
 * four row queries return SummaryDateCallEntity lists.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDateCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryDateCallRepository {
    /**
     * The list and detail queries here take a boxed callType, which may be null; the DatePeriod
     * pair instead takes the request alone.
     */
    List<SummaryDateCallEntity> getCallDateList(CallListReportNuxtRequest callListReportNuxtRequest, Integer callType);

    List<SummaryDateCallEntity> getCallDateDetailList(CallListReportNuxtRequest callListReportNuxtRequest, Integer callType);

    List<SummaryDateCallEntity> getCallDateListForDatePeriod(CallListReportNuxtRequest callListReportNuxtRequest);

    List<SummaryDateCallEntity> getCallDateListDetailForDatePeriod(CallListReportNuxtRequest callListReportNuxtRequest);

    /**
     * This method and getNewestRecordDate return the date as a String rather than a date type, so
     * callers must parse it themselves.
     */
    String getOldestRecordDate(CallListReportNuxtRequest callListReportNuxtRequest);

    String getNewestRecordDate(CallListReportNuxtRequest callListReportNuxtRequest);
}
