/*
 * Runs the package-usage import in two steps, plus index upkeep. control validates the uploaded
 * rows, checks availability, stages the rows under the import id and validates them in the
 * database; for sources known to the auto-updater it aborts when the row count falls too far below
 * the previous import. save commits the staged data, rebuilds indices and reports counts.
 * arvdelete removes an import for privileged callers, and a scheduled job retries paused index
 * rebuilds every fifteen minutes. Both control and save record their elapsed time through
 * importDuration.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPackageUsageValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportPackageUsageRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsPackageUsageService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SettingsImportPackageUsageService implements ISettingsPackageUsageService, LoggerSupport {

    private IRunImportValidator runValidator;
    private IImportUtilRepository importUtilRepository;
    private IPermissionsRepository permissionsRepository;
    private IImportPackageUsageRepository importPackageUsageRepository;
    private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;
    private IImportDuration importDuration;

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject control(ImportOrganizationRequest request) throws RequestErrorResponse {

        JSONObject json = new JSONObject();
        JSONArray message = new JSONArray();
        User user = ContextManager.get().getUser();
        // Here any user whose name contains the updater marker counts as a client, whatever its
        // user id, and skips the read-permission check.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long start = System.currentTimeMillis();

        if (!isClient) {
        	
            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "coming soon");

            // Read permission values below 5 are rejected before the request body is parsed.
            if (readPermission < 5) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }

        }

        // convertList returns the header names at index 0 and the parsed rows at index 1, and the
        // casts below read them by position.
        List<Object> result = ImportControlConvertOrganization.convertList(this.getClass(), request);
        Integer indexColumn = ImportControlConvertOrganization.findIndexColumn(this.getClass(), new JSONObject(request.getColumnJson()).getJSONArray("db_column"));
        List<String> header = (List<String>) result.get(0);
        LinkedList<TemporaryControlPackageUsageEntity> packageUsageEntityList = (LinkedList<TemporaryControlPackageUsageEntity>) result.get(1);
        JSONObject columnJson = new JSONObject(request.getColumnJson());
        // Temporary data for this import id is removed before the header check, so it is cleared
        // even when that check fails.
        importUtilRepository.removeTempByImportId(request.getImportId());
        ImportGenericUtils.checkImportHeader(this.getClass(), columnJson.getJSONArray("db_column"), request.getProgressType());

        if (request.getColumnMatched() == 0)
            importPackageUsageRepository.addColumnCheck(request);

        /**
         * Validation
         */

        ImportPackageUsageValidatorEntity importPackageUsageValidatorEntity = (ImportPackageUsageValidatorEntity) runValidator.runValid(this.getClass(), packageUsageEntityList, indexColumn, request.getProgressType());

        // When the repository reports the data as not available, the error reuses json with a
        // one-item message array and a fail_already_insert text, and nothing is inserted.
        if (!importPackageUsageRepository.isAvailable(importPackageUsageValidatorEntity, request)) {
            message.put(bundle.getString("bill_report_import_insert_fail_already_insert"));
            json.put("message", message);
            json.put("fail_already_insert", bundle.getString("bill_report_import_insert_fail_message"));
            throw new RequestErrorResponse(json);
        }

        /** insert db **/
        importPackageUsageRepository.importControlAddData(header, importPackageUsageValidatorEntity, request, indexColumn);

        // Database validation runs after the rows are added and before the auto-update row-count
        // check, so the staged rows exist even if that check aborts.
        importPackageUsageRepository.importControlValidate(request);

        // This is a control for the automatic data update.
        AutoUpdaterSourcesEntity autoUpdaterSourcesEntity = settingsAutoUpdateRepository.getSourceByIdAndCompany(request.getImportId(), request.getSourceId());

        // Only imports linked to an auto-update source get the row-count guard; without one, the
        // method goes straight to the response.
        if (Objects.nonNull(autoUpdaterSourcesEntity)) {

            JSONObject param = new JSONObject(autoUpdaterSourcesEntity.getParam());
            // controlLimit is a percentage string such as "80%"; the sign is stripped and the
            // number divided by 100, giving 0.8.
            double controlLimit = Double.parseDouble(param.getString("controlLimit").replaceAll("%", "")) / 100;
            // A missing previous count is treated as 0, which makes the threshold 0 and lets any
            // row count pass.
            int lastImportRowCount = Objects.isNull(autoUpdaterSourcesEntity.getLastImportRowCount()) ? 0 : autoUpdaterSourcesEntity.getLastImportRowCount();

            // Example: a previous import of 1000 rows with limit 0.8 gives a threshold of 800, so
            // 750 incoming rows abort the import while 800 or more pass.
            if ((lastImportRowCount * controlLimit) > packageUsageEntityList.size()) {

                String msg = "The previous import for "
                        + autoUpdaterSourcesEntity.getCompanyName()
                        + " company had "
                        + lastImportRowCount
                        + " rows. Since the control limit for this data source is set at "
                        + (controlLimit * 100)
                        + "% and the incoming number of rows ("
                        + packageUsageEntityList.size()
                        + ") fall below this threshold, the import is aborted.";

                // Here message is a plain string, not the array used for the availability error.
                json.put("message", msg);
                throw new RequestErrorResponse(json);
            }

        }

        // A successful control returns only the import id, with no preview rows.
        JSONObject response = new JSONObject();
        response.put("import_id", request.getImportId());

        importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);

        return response;

    }

    /**
     * Commits the staged package usage for importId. Client calls get English messages whatever
     * their locale. A negative first result type aborts the save: -1 raises the timeout message
     * and -2 the old-records message, while any other negative type falls through to the index
     * rebuild and counting.
     */
    @Override
    public JSONObject save(Integer importId) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en" : user.getLocale()));
        Long start = System.currentTimeMillis();

        List<TemporaryControlPackageUsageEntity> result = importPackageUsageRepository.save(importId);

        if (!CollectionUtils.isEmpty(result) && result.get(0).getResultType() < 0) {

            if (result.get(0).getResultType() == -1)
                throw new UnprocessableEntityException(bundle.getString("site_import_timeout"));

            if (result.get(0).getResultType() == -2)
                throw new UnprocessableEntityException(bundle.getString("import_cant_upload_old_records"));

        }
        
        // Indices are rebuilt only after the error checks, so an aborted save skips both the
        // rebuild and the duration record.
        importPackageUsageRepository.rebuildIndices();

        JSONObject json = new JSONObject();

        // Types 1, 2 and 3 become the inserted, updated and deleted totals; a repeated type
        // overwrites the earlier total, and other types add nothing.
        for (TemporaryControlPackageUsageEntity entity : result) {

            if (entity.getResultType() == 1)
                json.put("inserted", entity.getTotal());

            if (entity.getResultType() == 2)
                json.put("updated", entity.getTotal());

            if (entity.getResultType() == 3)
                json.put("deleted", entity.getTotal());
        }

        json.put("message", bundle.getString("bill_report_import_insert_successfully"));

        JSONObject data = new JSONObject();
        data.put("data", json);

        importDuration.setSaveDuration(importId, System.currentTimeMillis() - start);

        return data;
    }

    @Override
    public void arvdelete(int importId, Integer writePermission) {
        // Only ADMINISTRATOR or COMPANY, compared by getValue(), may delete the import; any other
        // permission returns silently with no error.
        if ((writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue()) || (writePermission == PermissionTypeEnums.COMPANY.getValue())) {
            importPackageUsageRepository.arvdelete(importId);
        }
    }

    /**
     * Six-field Spring cron: runs at second 0 of every fifteenth minute.
     */
    @Scheduled(cron = "0 */15 * * * *")
    public void resumePausedIndexRebuilds() {

        // Exceptions are caught and only their message is logged, so a failed attempt does not
        // propagate out of the scheduled method.
        try {

            importPackageUsageRepository.resumePausedRebuilds();
            getLogger().debug("[IndexResumeScheduler] Resumable index operations attempted.");

        } catch (Exception e) {
            getLogger().error("[IndexResumeScheduler] Failed to resume paused index operations: {}", e.getMessage());
        }

    }

    /**
     * Constructor injection: Spring supplies the repositories, the validator and the duration
     * recorder.
     */
    public SettingsImportPackageUsageService(final IRunImportValidator runValidator, final IImportUtilRepository importUtilRepository, final IPermissionsRepository permissionsRepository, final IImportPackageUsageRepository importPackageUsageRepository, final ISettingsAutoUpdateRepository settingsAutoUpdateRepository, final IImportDuration importDuration) {
        this.runValidator = runValidator;
        this.importUtilRepository = importUtilRepository;
        this.permissionsRepository = permissionsRepository;
        this.importPackageUsageRepository = importPackageUsageRepository;
        this.settingsAutoUpdateRepository = settingsAutoUpdateRepository;
        this.importDuration = importDuration;

    }
}
