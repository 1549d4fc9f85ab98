/*
 * Declares a row read and a total read for the all cause-code report, both taking a
 * CauseCodeReportRequest and a String-to-Long map named mapCallListColumns.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.AllCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;

import java.util.List;
import java.util.Map;

public interface IAllCauseCodeReportNuxtRepository {

    List<AllCauseCodeReportEntity> getCallList(CauseCodeReportRequest request, Map<String, Long> mapCallListColumns);

    /**
     * Takes the same two argument types as getCallList but yields one CountsOfReports value
     * instead of a list.
     */
    CountsOfReports getTotal(CauseCodeReportRequest request, Map<String, Long> mapCallListColumns);
}
