/*
 * Declares PBX definition management: listing and summaries from a report request, Excel column
 * formats, fetch, save, update and delete. It also declares per-field getters for password, user
 * name, address and version, site and department filters, a completeness check and a connection
 * test.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.PbxRequest;

import java.util.Map;

public interface ISettingsPbxDefinitionService {
    Map<String, Object> findAll();

    /**
     * Deletion takes the updating user's id and declares plain Exception.
     */
    void delete(Integer id, Integer updatedUserId) throws Exception;

    ReportResponse getPbxList(PbxReportRequest report, boolean getAll);

    /**
     * Returns integer-to-integer column format pairs for the same report request type that
     * getPbxList takes.
     */
    Map<Integer, Integer> getExcelColumnFormat(PbxReportRequest report);

    Map<String, Object> getInfo(Integer id);

    Boolean savePbx(PbxRequest pbxRequest) throws UnprocessableEntityException;

    /**
     * Each of these four getters takes both an id and a request model and returns one String
     * field.
     */
    String getPbxPassword(Integer id, PbxRequest pbxRequest);

    String getPbxUserName(Integer id, PbxRequest pbxRequest);

    String getPbxAddress(Integer id, PbxRequest pbxRequest);

    String getPbxVersion(Integer id, PbxRequest pbxRequest);

    /**
     * Only update declares both UnprocessableEntityException and BadRequestException; savePbx
     * declares just the first.
     */
    Boolean updatePbx(Integer id, PbxRequest pbxRequest) throws UnprocessableEntityException, BadRequestException;

    Map<String, Object> checkIfAllInformationGiven(PbxRequest pbxRequest, Integer userId);

    OrganizationFilterResponse getPbxSites(Integer userId, OrganizationFilterRequest organizationFilterRequest);

    OrganizationFilterResponse getPbxDepartments(Integer userId, OrganizationFilterRequest filterRequest);

    ReportResponse getPbxSummary(PbxReportRequest report, boolean getAll);

    /**
     * Returns a Boolean outcome and may raise BadRequestException.
     */
    Boolean checkPbxConnection(PbxRequest pbxRequest, Integer userId) throws BadRequestException;
}
