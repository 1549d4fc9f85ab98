/*
 * Builds the person-level call transfer grid as a generic GridResponse of typed rows. Report
 * metadata is loaded for the page and adjusted for the request before it supplies headers, the
 * fixed-column count and export styling. Two read permissions are checked and the call-table
 * update runs before transfer rows are read. Each row's caller or callee number is masked in place
 * inside its actionable cell, then mapped to a five-field response row. A warning is attached when
 * internal calls are combined with any of five other filters.
 */
package com.evberex.communicationsuite.services.reports.grid.transfer;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.grid.CallTransferReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IUpdateCallTablesRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.transfer.ICallTransferNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallTransferReportUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

@Service
public class CallTransferNuxtService implements ICallTransferNuxtService {

    private ReportUtility reportUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IPermissionsService permissionsService;
    private ICallTransferNuxtRepository callTransferRepository;
    private CallTransferReportUtility callTransferReportUtility;
    private IUpdateCallTablesRepository updateCallTablesRepository;

    @Override
    public GridResponse<ReportModel> getCallTransferForPerson(CallTransferReportNuxtRequest request, String pageId, boolean isExport) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        List<CallTransferReportResponse> data = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Unlike the details report, a length of 0 is not changed to unlimited here before the top
        // adjustment.
        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Adjusts the metadata using the bundle and request. This must happen before the
        // metadata's attributes and fixLeft are read for the response.
        callTransferReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // Both read values feed maskNumber for each row.
        Integer readF = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "report.call.transfer.list").getRead();
        Integer phoneBookPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "phonebook").getRead();
        updateCallTablesRepository.updateCallTablesForCallTransfer(request.getDirection(), request.getDateEnd(), request.getDateStart());

        List<CallTransferEntity> callTransferEntities = callTransferRepository.getCallTransferForPerson(request);

        callTransferEntities.forEach(callTransferEntity -> {
            // The tel number is expected to be an ActionableData. Any other runtime type fails
            // this cast with a ClassCastException.
            ActionableData callerCalleeObject = (ActionableData) callTransferEntity.getTelNo();
            String callerCalleeText = callerCalleeObject.getText();

            // Only text that parses as a number once stripped to letters, digits and underscores
            // is masked. setText changes the entity's own object, which is then reused as the
            // response cell.
            if(NumberUtils.isParsable(callerCalleeText.replaceAll("[^a-zA-Z0-9_]", ""))) {
                callerCalleeObject.setText(phoneNumberFormat.maskNumber(callerCalleeText, readF, phoneBookPermission));
            }

            data.add(CallTransferReportResponse.builder()
                    .callerCallee(callerCalleeObject)
                    .transferCount(callTransferEntity.getLegCount())
                    .startDate(callTransferEntity.getStartDate())
                    .duration(DateTimeUtility.setDurationOfReports(callTransferEntity.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .userDiagram(callTransferEntity.getUserDiagram())
                    .build());

        });

        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .headers(reportMetaDataEntity.getAttributes())
                .meta(Meta.builder()
                        .name(bundle.getString("call_transfer_report_name"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .type(CallTransferReportResponse.class)
                        .styleMap(callTransferReportUtility.getCtExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .total((long) callTransferEntities.stream().findAny().map(CallTransferEntity::getRowCount).orElse(0)).build())
                .warnings(checkParameters(request) ? List.of(Map.of("message", bundle.getString("transfer_call_warning"))) : null).build();
    }

    /**
     * True only when internal calls are shown and at least one of call direction, port groups,
     * ports, countries or cities is set.
     */
    protected boolean checkParameters(CallTransferReportNuxtRequest callTransferRequest) {
        return callTransferRequest.isShowInternalCalls() && (Objects.nonNull(callTransferRequest.getCallDirection())
                || Objects.nonNull(callTransferRequest.getPortGroups())
                || Objects.nonNull(callTransferRequest.getPorts())
                || Objects.nonNull(callTransferRequest.getCountries())
                || Objects.nonNull(callTransferRequest.getCities()));
    }

    /**
     * All six collaborators are supplied through the constructor.
     */
    public CallTransferNuxtService(final ReportUtility reportUtility, final PhoneNumberFormat phoneNumberFormat, final IPermissionsService permissionsService, final ICallTransferNuxtRepository callTransferRepository, final CallTransferReportUtility callTransferReportUtility, final IUpdateCallTablesRepository updateCallTablesRepository) {
        this.reportUtility = reportUtility;
        this.phoneNumberFormat = phoneNumberFormat;
        this.permissionsService = permissionsService;
        this.callTransferRepository = callTransferRepository;
        this.callTransferReportUtility = callTransferReportUtility;
        this.updateCallTablesRepository = updateCallTablesRepository;
    }
}
