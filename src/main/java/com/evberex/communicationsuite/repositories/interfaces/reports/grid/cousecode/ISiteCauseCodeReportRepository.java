/*
 * Declares one read mapping a CallListReportRequest to a list of SiteCauseCodeReportEntity rows,
 * with no separate total read or column map.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.SiteCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISiteCauseCodeReportRepository {
    List<SiteCauseCodeReportEntity> getCallList(CallListReportRequest request);
}
