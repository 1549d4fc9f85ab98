/*
 * Declares PBX listing and summary for the Nuxt request model. Each returns a grid of ReportModel
 * rows and takes a getAll flag and a language.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;

public interface ISettingsPbxDefinitionNuxtService {
    /**
     * Both methods share one signature shape and may throw UnprocessableEntityException.
     */
    GridResponse<ReportModel> getPbxList(PbxReportNuxtRequest request, boolean getAll, String language) throws UnprocessableEntityException;

    GridResponse<ReportModel> getPbxSummary(PbxReportNuxtRequest request, boolean getAll,String language) throws UnprocessableEntityException;
}
