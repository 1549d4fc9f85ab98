/*
 * Runs the two-step department import for organization settings. controlDepartment checks the
 * caller's permission, parses and validates the uploaded rows, stages them in the database through
 * the department import repository, and returns the validation errors, a localized header and a
 * preview of the staged rows. saveDepartment commits the staged rows for an import id, reports
 * inserted, updated and deleted counts, and then clears the user, telephone, company and
 * permission caches. deleteImportDepartment discards a staged import. The import id ties the steps
 * together, and the control and save durations are recorded under it through importDuration.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportDepartmentValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryDepartmentEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportDepartmentService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportControlConvertOrganization;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportDuration;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IRunImportValidator;
import com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations.PreparingImportDepartmentControlResult;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SettingsImportDepartmentService implements ISettingsImportDepartmentService {

    private IUserService userService;
    private IRunImportValidator runValidator;
    private IPermissionsService permissionsService;
    private ISettingsCompanyService companyService;
    private IImportUtilRepository importUtilRepository;
    private IPermissionsRepository permissionsRepository;
    private IImportDepartmentRepository importDepartmentRepository;
    /**
     * Receives the control and save durations in milliseconds, keyed by import id; a duration is
     * recorded only when a method reaches its end, because any thrown exception skips the call.
     */
    private IImportDuration importDuration;

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject controlDepartment(ImportOrganizationRequest request) throws RequestErrorResponse {

        User user = ContextManager.get().getUser();
        // A user with id 0 whose name contains the updater marker counts as a client call: it
        // skips the read-permission check below and gets no "rows" preview in the response.
        boolean isClient = user.getUserId() == 0 && user.getUserName().contains("(Organization Updater)");
        // Messages come from the "messages" bundle in the user's locale, so every error and header
        // text below is localized.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long start = System.currentTimeMillis();

        if (!isClient) {

            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.departments");

            // Read permission values below 5 are rejected with the localized Unauthorized error
            // before any request data is parsed or staged.
            if (readPermission < 5) {
                throw new AuthorizedException(bundle.getString("Unauthorized"));
            }

        }

        // convertList returns a two-element list: index 0 holds the header names and index 1 the
        // parsed rows, which is why the casts below read them by position.
        List<Object> result = ImportControlConvertOrganization.convertList(this.getClass(), request);
        // The db_column array of the request's column JSON locates the index column, which is
        // passed on to both validation and insert.
        Integer indexColumn = ImportControlConvertOrganization.findIndexColumn(this.getClass(), new JSONObject(request.getColumnJson()).getJSONArray("db_column"));
        List<String> header = (List<String>) result.get(0);
        LinkedList<TemporaryControlDepartmentEntity> departmentEntityList = (LinkedList<TemporaryControlDepartmentEntity>) result.get(1);
        JSONObject columnJson = new JSONObject(request.getColumnJson());

        // Temporary data for this import id is removed before the header check, so the clearing
        // happens even when checkImportHeader then fails.
        importUtilRepository.removeTempByImportId(request.getImportId());
        ImportGenericUtils.checkImportHeader(this.getClass(), columnJson.getJSONArray("db_column"), request.getProgressType());

        // The row count is taken from the parsed list before validation and is handed to the
        // insert.
        int rowCount = departmentEntityList.size();

        /**
         * Validation
         */
        ImportDepartmentValidatorEntity importDepartmentValidatorEntity = (ImportDepartmentValidatorEntity) runValidator.runValid(this.getClass(), departmentEntityList, indexColumn, request.getProgressType());

        if (request.getColumnMatched() == 0)
            importDepartmentRepository.addColumnCheck(request);

        /** insert db **/
        List<OrganizationControlResultEntity> resultDb = importDepartmentRepository.importControlDepartment(header, importDepartmentValidatorEntity, request, rowCount, indexColumn);
        // The database result is attached to the validator entity before the empty check, so the
        // error preparation below sees both validation errors and database results.
        importDepartmentValidatorEntity.setResultFromDb(resultDb);

        // An empty or null insert result is reported as an already-inserted import: the error
        // carries a one-item message array plus a fail_already_insert text, and nothing is
        // previewed or timed.
        if (CollectionUtils.isEmpty(resultDb)) {
            JSONObject json = new JSONObject();
            JSONArray message = new JSONArray();
            message.put(bundle.getString("department_import_insert_fail_already_insert"));
            json.put("message", message);
            json.put("fail_already_insert", bundle.getString("department_import_insert_fail_message"));
            throw new RequestErrorResponse(json);
        }

        // The response starts from the validation errors; the rows now staged for this import id
        // are then read back for the preview.
        JSONObject response = PreparingImportDepartmentControlResult.prepareErrorAsJson(importDepartmentValidatorEntity);
        JSONArray arrayData = new JSONArray();
        List<TemporaryDepartmentEntity> insertedList = importDepartmentRepository.getImportDepartment(request.getImportId());

        // Each staged department becomes one seven-item array in the same order as headerArray
        // below; null fields become JSON null instead of being dropped, so positions stay aligned
        // with the header.
        for (TemporaryDepartmentEntity entity : insertedList) {

            JSONArray Array = new JSONArray();
            Array.put(entity.getDepartmentName() == null ? JSONObject.NULL : entity.getDepartmentName());
            Array.put(entity.getDepartmentCode() == null ? JSONObject.NULL : entity.getDepartmentCode());
            // Work hours keep only their first five characters, e.g. "08:30:00" becomes "08:30".
            Array.put(entity.getStartWorkHour() == null ? JSONObject.NULL : entity.getStartWorkHour().substring(0, 5));
            Array.put(entity.getEndWorkHour() == null ? JSONObject.NULL : entity.getEndWorkHour().substring(0, 5));
            Array.put(entity.getTimeOut() == null ? JSONObject.NULL : entity.getTimeOut().toString());
            Array.put(entity.getWorkDays() == null ? JSONObject.NULL : ImportGenericUtils.convertWorkDaysToHumanReadable(entity.getWorkDays()));
            Array.put(entity.getDescription() == null ? JSONObject.NULL : entity.getDescription());

            arrayData.put(Array);

        }

        // Client calls receive the errors and the header but no preview rows.
        if (!isClient) {
            response.put("rows", arrayData);
        }

        // Header labels are localized and must stay in the same order as the row arrays built
        // above.
        JSONArray headerArray = new JSONArray();

        headerArray.put(bundle.getString("import_header_department_name"));
        headerArray.put(bundle.getString("import_header_department_code"));
        headerArray.put(bundle.getString("import_header_department_start_work_time"));
        headerArray.put(bundle.getString("import_header_department_end_work_time"));
        headerArray.put(bundle.getString("import_header_department_timeout"));
        headerArray.put(bundle.getString("import_header_department_workdays"));
        headerArray.put(bundle.getString("Description"));

        response.put("header", headerArray);

        importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);

        return response;
    }

    /**
     * Commits the staged departments for importId and returns {"data": {...}} with per-type counts
     * and a success message. A first result of type -1 means a timeout and raises
     * UnprocessableEntityException, so nothing is cleared or timed.
     */
    @Override
    public JSONObject saveDepartment(Integer importId) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long start = System.currentTimeMillis();

        List<TemporaryDepartmentEntity> result = importDepartmentRepository.importDepartment(importId);

        if (!CollectionUtils.isEmpty(result) && result.get(0).getResultType() == -1) {
            throw new UnprocessableEntityException(bundle.getString("department_import_timeout"));
        }

        JSONObject json = new JSONObject();

        // Result types 1, 2 and 3 map to the inserted, updated and deleted totals. Other types are
        // ignored, a repeated type overwrites the earlier total, and an empty result leaves only
        // the message.
        for (TemporaryDepartmentEntity entity : result) {

            if (entity.getResultType() == 1)
                json.put("inserted", entity.getTotal());

            if (entity.getResultType() == 2)
                json.put("updated", entity.getTotal());

            if (entity.getResultType() == 3)
                json.put("deleted", entity.getTotal());
        }

        // Search columns for this import are deleted only after the counts have been read.
        importDepartmentRepository.deleteSearchColumnsForDepartmentImports(importId);
        json.put("message", bundle.getString("department_import_insert_successfully"));

        JSONObject data = new JSONObject();
        data.put("data", json);

        // Every user profile, extension, user, telephone number, authorized-company and permission
        // cache value is cleared, and only after a successful save.
        userService.deleteAllUserProfileCacheValues();
        userService.deleteAllExtensionsCacheValues();
        userService.deleteAllUserCacheValues();
        userService.deleteUserAllTellNumbersCacheValues();
        userService.deleteAllPersonnelTelNumbersCacheValues();
        companyService.deleteAllUserAuthorisedCompaniesCacheValues();
        permissionsService.deleteAllPermissionCacheValues();

        importDuration.setSaveDuration(importId, System.currentTimeMillis() - start);

        return data;
    }

    /**
     * Only ADMINISTRATOR or COMPANY, compared by enum ordinal, may discard an import. Both the
     * temporary data and the department import for importId are then deleted; any other value
     * raises AuthorizedException.
     */
    @Override
    public void deleteImportDepartment(HttpServletRequest request, int importId, Integer writePermission) {

        if (writePermission == PermissionTypeEnums.ADMINISTRATOR.ordinal() || writePermission == PermissionTypeEnums.COMPANY.ordinal()) {
            importUtilRepository.removeTempByImportId(importId);
            importDepartmentRepository.deleteDepartmentImport(importId);
        } else {
            throw new AuthorizedException();
        }
    }

    /**
     * Constructor injection: Spring supplies every repository and service dependency, and the
     * fields are set once here.
     */
    public SettingsImportDepartmentService(final IUserService userService, final IRunImportValidator runValidator, final IPermissionsService permissionsService, final ISettingsCompanyService companyService, final IImportUtilRepository importUtilRepository, final IPermissionsRepository permissionsRepository, final IImportDepartmentRepository importDepartmentRepository, final IImportDuration importDuration) {
        this.userService = userService;
        this.runValidator = runValidator;
        this.permissionsService = permissionsService;
        this.companyService = companyService;
        this.importUtilRepository = importUtilRepository;
        this.permissionsRepository = permissionsRepository;
        this.importDepartmentRepository = importDepartmentRepository;
        this.importDuration = importDuration;
    }
}
