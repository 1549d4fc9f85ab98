/*
 * Declares a count, a list and a summary of PbxDefinition rows, all taking the same
 * PbxReportNuxtRequest and myPbxs flag, so one request can serve all three calls.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.PbxDefinition;

import java.util.List;

public interface ISettingsPbxDefinitionNuxtRepository {
    Integer getPbxCount(PbxReportNuxtRequest request, boolean myPbxs);

    List<PbxDefinition> getPbxList(PbxReportNuxtRequest request, boolean myPbxs);

    List<PbxDefinition> getPbxSummary(PbxReportNuxtRequest request, boolean myPbxs);
}
