/*
 * Declares access to ExecutiveSummary records and their ExecutiveSummaryRow rows. Summaries are
 * fetched, inserted, updated and deleted, and rows are listed by summary id or by a separate frId.
 * Summary lists are filtered by request, organization id, data table name and user id.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.executive;

import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummary;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummaryRow;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

/****************************************************************************
 * Interface for performing CRUD operations on Executive Summary table
 *****************************************************************************/
public interface IExecutiveSummaryRepository {

    ExecutiveSummary getExecutiveById(Long id);

    List<ExecutiveSummaryRow> getExecutiveSummariesRowByExecId(Long executiveSummaryId);

    List<ExecutiveSummaryRow> getExecutiveSummariesRowByFrId(Long frId);

    List<ExecutiveSummary> getExecutiveSummaryList(CallListReportRequest reportRequest, Integer organizationId, String dataTableName, Integer userId);

    void insert(ExecutiveSummary executiveSummary);

    void update(ExecutiveSummary executiveSummary);

    /**
     * Has the same Long-id signature and return type as getExecutiveById, so callers choose
     * between them by name alone.
     */
    ExecutiveSummary getSummary(Long id);

    void deleteExecutiveById(Long executiveSummaryId);
}
