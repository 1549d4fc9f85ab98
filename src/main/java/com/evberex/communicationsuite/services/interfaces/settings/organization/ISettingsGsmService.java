/*
 * Declares GSM line operations: a grid listing of lines filtered by an AllGsmLinesRequest, and
 * three bulk updates that take the same filter together with line numbers or ids.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;

import java.util.List;

public interface ISettingsGsmService {
    /**
     * Rows come back as ReportModel entries inside a GridResponse, and the two booleans are passed
     * straight through to pick the export and advanced-filter cases.
     */
    GridResponse<ReportModel> getAllGsmLines(AllGsmLinesRequest filter, String lang, boolean forExportData, boolean forAvanceFilter) throws UnprocessableEntityException;

    /**
     * checkedIds is a single String, so several ids travel in one value rather than in a list.
     */
    void updateGsmNoTariffs(AllGsmLinesRequest filter, String checkedIds, String resellerAccessCode) throws BadRequestException;

    void updateGsmNoLimitPolicies(AllGsmLinesRequest filter, List<String> gsNos, String commitmentAbsoleteId) throws BadRequestException;
    
    /**
     * gsmNos is likewise one String, unlike the List of numbers taken by updateGsmNoLimitPolicies.
     */
    void updateMultipleGsmNos(AllGsmLinesRequest filter, String gsmNos) throws BadRequestException;
}
