/*
 * Runs a two-phase import of usage-report rows. control checks access, parses the uploaded file
 * and its column mapping, validates the rows and stages them in a temporary table. It returns the
 * import id, which save later uses to move the staged rows into the main table and report the
 * counts. Both phases read the current user from ContextManager and record their elapsed time
 * under that import id, so control must succeed for an id before save is called with it. delete
 * clears the staged rows and then the imported data for an id, while arvdelete calls only the
 * repository's arvdelete; both depend on a write permission value supplied by the caller.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportVodafoneUsageReportRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportVodafoneUsageReportService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this as a bean and fills all nine collaborators through the single constructor
 * at the end of the class.
 */
@Service
public class SettingsImportVodafoneUsageReportService implements ISettingsImportVodafoneUsageReportService {

    private IUserService userService;
    /**
     * control casts the result of runValid to ImportVodafoneUsageReportValidatorEntity, so any
     * other result type would fail there with a ClassCastException.
     */
    private IRunImportValidator runValidator;
    private IPermissionsService permissionsService;
    private ISettingsCompanyService companyService;
    private IImportUtilRepository importUtilRepository;
    private IPermissionsRepository permissionsRepository;
    private IImportVodafoneUsageReportRepository importVodafoneUsageReportRepository;
    private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;
    /**
     * Holds per-import timings: control stores its duration and save stores its own, both keyed by
     * the import id.
     */
    private IImportDuration importDuration;

    /**
     * Any rejection is thrown as an exception, so a returned object means the rows were staged,
     * validated and passed the row-count limit. Earlier staged rows for the same import id are
     * removed first, which makes calling control again for one id start from an empty temporary
     * table.
     */
    @Override
    public JSONObject control(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse {

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        User user = ContextManager.get().getUser();
        // Users whose name contains the updater marker skip the page permission lookup; all other
        // users need a read permission of at least 5 or get AuthorizedException.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Timing starts before the permission check, so the recorded control duration covers the
        // whole method.
        Long start = System.currentTimeMillis();

        if (!isClient) {
            Integer permission = permissionsRepository.findReadPermissionByUserIdAndPageId(
                user.getUserId(),
                "coming soon");
            if (permission < 5) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }
        }

        /** retrieving the uploaded data as a list */
        List<Object> convertedData = ImportControlConvertOrganization.convertList(getClass(), importOrganizationRequest);
        /** get the index of the column */
        Integer columnIndex = ImportControlConvertOrganization.findIndexColumn(getClass(),
            new JSONObject(importOrganizationRequest.getColumnJson()).getJSONArray("db_column"));

        /** convertedData converted as a list with 0 index -> Header list of importUsageReports */
        List<String> header = (List<String>) convertedData.get(0);
        /** convertedData converted as a list with 1 index -> data list of importUsageReports */
        LinkedList<TemporaryControlUsageReportEntity> importUsageReportList = (LinkedList<TemporaryControlUsageReportEntity>) convertedData.get(1);

        JSONObject columnJsonObject = new JSONObject(importOrganizationRequest.getColumnJson());

        /** clear the temporary data of this import */
        importUtilRepository.removeTempByImportId(importOrganizationRequest.getImportId());

        /** check file header against organization db */
        ImportGenericUtils.checkImportHeader(getClass(),
            columnJsonObject.getJSONArray("db_column"),
            importOrganizationRequest.getProgressType());

        /** added check column in the temporary table for delete data purpose*/
        if (importOrganizationRequest.getColumnMatched() == 0) {
            importVodafoneUsageReportRepository.addColumnCheck(importOrganizationRequest);
        }

        // RUN importUsageReports VALIDATION TO CHECK DATA
        ImportVodafoneUsageReportValidatorEntity importVodafoneUsageReportValidatorEntity =
            (ImportVodafoneUsageReportValidatorEntity) runValidator.runValid(getClass(),
                importUsageReportList,
                columnIndex,
                importOrganizationRequest.getProgressType());

        // check the data was not already imported before importing to temporary table
        if (!importVodafoneUsageReportRepository.isAvailable(importVodafoneUsageReportValidatorEntity, importOrganizationRequest)) {
            // The error body holds the localized message inside an array under message, plus a
            // separate fail_already_insert text. Nothing has been staged for this import yet,
            // because the temporary rows were cleared above and insertion comes after this check.
            jsonArray.put(bundle.getString("bill_report_import_insert_fail_already_insert"));
            jsonObject.put("message", jsonArray);
            jsonObject.put("fail_already_insert", bundle.getString("bill_report_import_insert_fail_message"));
            throw new RequestErrorResponse(jsonObject);
        }
        // SAVE Data on Temporary table
        importVodafoneUsageReportRepository.importControlAddData(header,
            importVodafoneUsageReportValidatorEntity,
            importOrganizationRequest,
            columnIndex);
        // RUN VALIDATOR PROCEDURE TO VALIDATE EVERY ROW ON TEMPORARY TABLE
        importVodafoneUsageReportRepository.importControlValidate(importOrganizationRequest);

        // Looks up the auto-update source by import id and source id. With no match, the row-count
        // limit below is skipped and the import proceeds.
        AutoUpdaterSourcesEntity sourcesEntity
            = settingsAutoUpdateRepository.getSourceByIdAndCompany(importOrganizationRequest.getImportId(),
            importOrganizationRequest.getSourceId());

        if (Objects.nonNull(sourcesEntity)) {
            JSONObject jsonParam = new JSONObject(sourcesEntity.getParam());
            // The percent sign is stripped before parsing, so both "80%" and "80" give 0.8. A
            // missing controlLimit key makes getString throw.
            double controlLimit = Double.parseDouble(jsonParam.getString("controlLimit").replaceAll("%", "")) / 100;
            // A source with no recorded previous count is treated as 0, and then the product below
            // is 0, so the limit can never abort.
            int previousNumberOfRows = Objects.isNull(sourcesEntity.getLastImportRowCount()) ? 0 : sourcesEntity.getLastImportRowCount();
            // Example: 1000 previous rows at 0.8 gives a threshold of 800. 700 incoming rows
            // abort, while exactly 800 pass because the comparison is strict.
            if (previousNumberOfRows * controlLimit > importUsageReportList.size()) {
                // This message is built in English rather than taken from the bundle. It is raised
                // after the rows were staged and validated, so those rows stay in the temporary
                // table under this import id.
                String message = "The previous import for " + sourcesEntity.getCompanyName() + " company had " + previousNumberOfRows + " rows. "
                    + "Since the control limit for this data source is set at " + (controlLimit * 100) + "% and "
                    + "the incoming number of rows (" + importUsageReportList.size() + ") fall below this threshold, "
                    + "the import is aborted.";
                jsonObject.put("message", message);
                throw new RequestErrorResponse(jsonObject);
            }
        }

        // Only the import id goes back to the caller, and save takes that same id to move the
        // staged rows.
        JSONObject response = new JSONObject();
        response.put("import_id", importOrganizationRequest.getImportId());
        // The duration is recorded only on success; every rejection above throws before reaching
        // this line.
        importDuration.setControlDuration(importOrganizationRequest.getImportId(), System.currentTimeMillis() - start);
        return response;
    }

    /**
     * Moves the rows staged by control for this import id into the main table and reports how many
     * were inserted, updated and deleted, wrapped under a data key.
     */
    @Override
    public JSONObject save(final Integer importId) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // Updater clients always get English messages here, while control looks up the bundle in
        // the user's own locale for everyone.
        Locale locale = new Locale(isClient ? "en" : user.getLocale());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        Long start = System.currentTimeMillis();

        /** Check that lines exist for the corresponding month */
        if (importVodafoneUsageReportRepository.isLinesMissing(importId) != 0) {
            // Thrown when the repository's missing-lines check returns any nonzero value, before
            // anything is saved. The text is fixed English and is not read from the bundle.
            throw new UnprocessableEntityException("Bills not found for the provided month.");
        }

        /** RUN RESPONSE SAVE PROCEDURE TO SAVE ON MAIN TABLE */
        List<TemporaryControlVodafoneUsageReportEntity> controlVodafoneUsageReportEntityList = importVodafoneUsageReportRepository.save(importId);
        // A result type of -1 on the first entry is turned into the localized timeout-or-empty
        // error. An empty list skips this check and yields a response that holds only the success
        // message.
        if (!CollectionUtils.isEmpty(controlVodafoneUsageReportEntityList)) {
            if (controlVodafoneUsageReportEntityList.get(0).getResultType() == -1) {
                throw new UnprocessableEntityException(bundle.getString("import_timeout_or_empty"));
            }
        }
        JSONObject response = new JSONObject();
        // Result type 1 maps to inserted, 2 to updated and 3 to deleted; other types are ignored.
        // If a type appears twice, the later total overwrites the earlier one under the same key.
        for (TemporaryControlVodafoneUsageReportEntity temp : controlVodafoneUsageReportEntityList) {
            if (temp.getResultType() == 1) {
                response.put("inserted", temp.getTotal());
            }
            if (temp.getResultType() == 2) {
                response.put("updated", temp.getTotal());
            }
            if (temp.getResultType() == 3) {
                response.put("deleted", temp.getTotal());
            }
        }
        response.put("message", bundle.getString("bill_report_import_insert_successfully"));
        JSONObject jsonObject = new JSONObject();
        // The counts and message are nested under data, unlike control, which returns import_id at
        // the top level.
        jsonObject.put("data", response);
        
        // Measured only when the save completes; the exceptions above skip recording.
        importDuration.setSaveDuration(importId, System.currentTimeMillis() - start);
        return jsonObject;
    }

    /**
     * Does nothing, without raising an error, unless the write permission equals the getValue() of
     * ADMINISTRATOR or COMPANY.
     */
    @Override
    public void arvdelete(int importId, Integer writePermission) {
        if ((writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue()) || (writePermission == PermissionTypeEnums.COMPANY.getValue())) {
            importVodafoneUsageReportRepository.arvdelete(importId);
        }
    }

    @Override
    public void delete(final HttpServletRequest request,
                       final int importId,
                       Integer writePermission) {

        // Checks the permission against the ordinal positions of ADMINISTRATOR and COMPANY. Any
        // other value throws AuthorizedException before anything is removed.
        if (writePermission != PermissionTypeEnums.ADMINISTRATOR.ordinal() &&
            writePermission != PermissionTypeEnums.COMPANY.ordinal()) {
            throw new AuthorizedException();
        }
        // Staged temporary rows for the import are cleared first, then the repository deletes the
        // imported data for the same id.
        importUtilRepository.removeTempByImportId(importId);
        importVodafoneUsageReportRepository.delete(importId);
    }

    /**
     * All collaborators are stored exactly as passed in.
     */
    public SettingsImportVodafoneUsageReportService(final IUserService userService,
                                                    final IRunImportValidator runValidator,
                                                    final IPermissionsService permissionsService,
                                                    final ISettingsCompanyService companyService,
                                                    final IImportUtilRepository importUtilRepository,
                                                    final IPermissionsRepository permissionsRepository,
                                                    final IImportVodafoneUsageReportRepository importVodafoneUsageReportRepository,
                                                    final ISettingsAutoUpdateRepository settingsAutoUpdateRepository,
                                                    final IImportDuration importDuration) {
        this.userService = userService;
        this.runValidator = runValidator;
        this.permissionsService = permissionsService;
        this.companyService = companyService;
        this.importUtilRepository = importUtilRepository;
        this.permissionsRepository = permissionsRepository;
        this.importVodafoneUsageReportRepository = importVodafoneUsageReportRepository;
        this.settingsAutoUpdateRepository = settingsAutoUpdateRepository;
        this.importDuration = importDuration;
    }
}
