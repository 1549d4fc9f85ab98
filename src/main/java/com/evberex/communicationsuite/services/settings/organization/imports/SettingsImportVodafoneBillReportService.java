/*
 * Runs the two-phase import of Vodafone bill report rows. control checks read permission unless
 * the user is a client updater, converts the request into a header and a row list, clears old temp
 * rows, validates, checks availability, stages and validates the rows, and finally aborts when the
 * row count falls below the source's control limit. save commits the staged rows for the import id
 * and turns the repository's result rows into inserted, updated and deleted totals. Both phases
 * log their duration through IImportDuration only when they succeed.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportVodafoneBillReportRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportVodafoneBillReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportControlConvertOrganization;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportDuration;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IRunImportValidator;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Stateless apart from its injected collaborators; the user and locale come from ContextManager on
 * each call.
 */
@Service
@AllArgsConstructor
public class SettingsImportVodafoneBillReportService implements ISettingsImportVodafoneBillReportService {

    private IRunImportValidator runValidator;
    private IImportUtilRepository importUtilRepository;
    private IPermissionsRepository permissionsRepository;
    private IImportVodafoneBillReportRepository importVodafoneBillReportRepository;
    private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;
    private IImportDuration importDuration;

    @Override
    public JSONObject control(ImportOrganizationRequest request) throws RequestErrorResponse {
        JSONObject json = new JSONObject();
        JSONArray message = new JSONArray();
        List<String> header;
        final User user = ContextManager.get().getUser();
        // A name containing this marker marks a client updater, which bypasses the read-permission
        // lookup.
        final boolean isClient = user.getUserName().contains("(Organization Updater)");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Long start = System.currentTimeMillis();
        if (!isClient) {
            Integer readPermission = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "coming soon");
            // Read permission must be at least 5, otherwise the localized "Unauthorized" message
            // is thrown.
            if (readPermission < 5){
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }
        }
        // Element 0 of the converted result is the header and element 1 the LinkedList of bill
        // rows, and the casts below depend on that order.
        List<Object> result = ImportControlConvertOrganization.convertList(getClass(), request);
        Integer indexColumn = ImportControlConvertOrganization.findIndexColumn(getClass(), new JSONObject(request.getColumnJson()).getJSONArray("db_column"));
        header = (List<String>) result.get(0);
        LinkedList<TemporaryControlVodafoneBillReportEntity> billReportEntityList = (LinkedList<TemporaryControlVodafoneBillReportEntity>) result.get(1);
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        // Clearing comes before the header check, so even a request rejected by that check leaves
        // no earlier temp rows for this id.
        importUtilRepository.removeTempByImportId(request.getImportId());
        ImportGenericUtils.checkImportHeader(getClass(), columnJson.getJSONArray("db_column"), request.getProgressType());
        // A zero matched-column count triggers an extra column check in the repository.
        if(request.getColumnMatched() == 0){
            importVodafoneBillReportRepository.addColumnCheck(request);
        }
        ImportVodafoneBillReportValidatorEntity importVodafoneBillReportValidatorEntity = (ImportVodafoneBillReportValidatorEntity) runValidator.runValid(getClass(), billReportEntityList, indexColumn, request.getProgressType());
        // A failed availability check ends the call with both a message array and a
        // fail_already_insert entry in the thrown response.
        if(!importVodafoneBillReportRepository.isAvailable(importVodafoneBillReportValidatorEntity, request)) {
            message.put(bundle.getString("bill_report_import_insert_fail_already_insert"));
            json.put("message", message);
            json.put("fail_already_insert", bundle.getString("bill_report_import_insert_fail_message"));
            throw new RequestErrorResponse(json);
        }

        importVodafoneBillReportRepository.importControlAddData(header, importVodafoneBillReportValidatorEntity, request, indexColumn);
        importVodafoneBillReportRepository.importControlValidate(request);

        // Abort when the incoming row count falls below the source's control limit relative to the last import
        AutoUpdaterSourcesEntity autoUpdaterSourcesEntity = this.settingsAutoUpdateRepository.getSourceByIdAndCompany(request.getImportId(), request.getSourceId());
        if(Objects.nonNull(autoUpdaterSourcesEntity)) {
            JSONObject param = new JSONObject(autoUpdaterSourcesEntity.getParam());
            // For example "90%" gives 0.9; removing every percent sign lets "90" and "90%" parse
            // to the same limit.
            double controlLimit = Double.parseDouble(param.getString("controlLimit").replaceAll("%", "")) / 100;
            // A missing previous count is treated as 0, which makes the threshold 0 and lets every
            // import pass.
            int lastImportRowCount = Objects.isNull(autoUpdaterSourcesEntity.getLastImportRowCount()) ? 0 : autoUpdaterSourcesEntity.getLastImportRowCount();
            // With 500 previous rows and a limit of 0.9 the threshold is 450: 449 rows abort, 450
            // or more continue.
            if(lastImportRowCount * controlLimit > billReportEntityList.size()) {
                String msg = "The previous import for " + autoUpdaterSourcesEntity.getCompanyName() + " company had " + lastImportRowCount +
                        " rows. Since the control limit for this data source is set at " + (controlLimit * 100) + "% and the incoming number of rows (" + billReportEntityList.size() + ") fall below this threshold, the import is aborted.";
                json.put("message", msg);
                throw new RequestErrorResponse(json);
            }
        }

        // Only the import id is returned; the duration is recorded just before returning.
        JSONObject response = new JSONObject();
        response.put("import_id", request.getImportId());
        this.importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);
        return response;
    }

    @Override
    public JSONObject save(Integer importId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // English is forced for client updaters; other users get their own locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en": user.getLocale()));
        final Long start = System.currentTimeMillis();
        List<TemporaryControlVodafoneBillReportEntity> result = importVodafoneBillReportRepository.save(importId);
        // A -1 result type in the first entity is reported with the import_timeout_or_empty
        // message; an empty list passes through.
        if(!CollectionUtils.isEmpty(result) && result.get(0).getResultType() == -1){
            throw new UnprocessableEntityException(bundle.getString("import_timeout_or_empty"));
        }


        JSONObject json = new JSONObject();
        // Totals are keyed by result type 1, 2 or 3; unknown types add nothing and a later row of
        // the same type replaces the earlier total.
        for (TemporaryControlVodafoneBillReportEntity entity: result) {
            if (entity.getResultType() == 1)
                json.put("inserted", entity.getTotal());
            if(entity.getResultType() == 2)
                json.put("updated", entity.getTotal());
            if(entity.getResultType() == 3)
                json.put("deleted", entity.getTotal());
        }
        json.put("message", bundle.getString("bill_report_import_insert_successfully"));
        JSONObject data = new JSONObject();
        data.put("data", json);

        this.importDuration.setSaveDuration(importId, System.currentTimeMillis() - start);
        return data;
    }

    @Override
    public void arvdelete(int importId, Integer writePermission) {
        if ((writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue()) || (writePermission == PermissionTypeEnums.COMPANY.getValue())) {
            this.importVodafoneBillReportRepository.arvdelete(importId);
        }
    }

    @Override
    public void delete(HttpServletRequest request, int importId, Integer writePermission) {
        // Checked against the enum ordinals; a rejected caller gets AuthorizedException and no
        // data is touched.
        if (writePermission != PermissionTypeEnums.ADMINISTRATOR.ordinal() && writePermission != PermissionTypeEnums.COMPANY.ordinal()){
            throw new AuthorizedException();
        }
        // Temp rows go first, then the bill report data stored under the same import id.
        importUtilRepository.removeTempByImportId(importId);
        importVodafoneBillReportRepository.delete(importId);
    }

}
