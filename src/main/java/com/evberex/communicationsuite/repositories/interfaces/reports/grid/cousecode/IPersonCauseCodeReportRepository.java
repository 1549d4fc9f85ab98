/*
 * Declares one read mapping a CallListReportRequest to a list of PersonCauseCodeReportEntity rows,
 * with no separate total read or column map.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.PersonCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPersonCauseCodeReportRepository {
    List<PersonCauseCodeReportEntity> getCallList(CallListReportRequest request);
}
