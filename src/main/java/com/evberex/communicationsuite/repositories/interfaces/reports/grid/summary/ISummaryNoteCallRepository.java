/*
 * Contract for the call notes summary: a single query that maps a CallListReportNuxtRequest to
 * SummaryNotesCallEntity rows, with no totals query.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryNotesCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryNoteCallRepository {
    List<SummaryNotesCallEntity> getCallNotesList(CallListReportNuxtRequest callListReportNuxtRequest);
}
