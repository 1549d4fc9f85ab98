/*
 * Runs the two stages of a personnel spreadsheet import, plus its archive and delete calls.
 * control checks the caller's read permission and converts the request into a header and rows. It
 * then clears earlier temporary rows for the import id, validates the rows and stores them with
 * their control results through the repository. It answers with the error JSON, the stored rows
 * and localized headers. save commits the staged import by id, reports how many records were
 * inserted, updated and deleted, and clears user, extension, phone number, company, permission and
 * personnel dashboard caches. Both stages record their elapsed time for the import id, and
 * arvdelete and delete act only for administrator or company write permission.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPersonnelValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryPersonnelEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportPersonnelRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportPersonnelService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportControlConvertOrganization;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportDuration;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IRunImportValidator;
import com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations.PreparingImportPersonnelControlResult;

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
public class SettingsImportPersonnelService implements ISettingsImportPersonnelService {
    private IUserService userService;
    private IRunImportValidator runValidator;
    private IPermissionsService permissionsService;
    private ICustomDashboardService customDashboardService;
    private ISettingsCompanyService companyService;
    private IImportUtilRepository importUtilRepository;
    private IPermissionsRepository permissionsRepository;
    private IImportPersonnelRepository importPersonnelRepository;
    private IImportDuration importDuration;

    /**
     * All nine collaborators arrive through Spring constructor injection and are only stored; no
     * call is made on any of them here.
     */
    public SettingsImportPersonnelService(
            IUserService userService,
            IRunImportValidator runValidator,
            IPermissionsService permissionsService,
            ICustomDashboardService customDashboardService,
            ISettingsCompanyService companyService,
            IImportUtilRepository importUtilRepository,
            IPermissionsRepository permissionsRepository,
            IImportPersonnelRepository importPersonnelRepository,
            IImportDuration importDuration) {
        this.userService = userService;
        this.runValidator = runValidator;
        this.permissionsService = permissionsService;
        this.customDashboardService = customDashboardService;
        this.companyService = companyService;
        this.importUtilRepository = importUtilRepository;
        this.permissionsRepository = permissionsRepository;
        this.importPersonnelRepository = importPersonnelRepository;
        this.importDuration = importDuration;
    }

    /**
     * Returns the JSON built by PreparingImportPersonnelControlResult plus import_id, rows and
     * header. It throws AuthorizedException when a non-client's read level is below 5, and
     * RequestErrorResponse when the repository reports the import as not available.
     */
    @Override
    public JSONObject control(ImportOrganizationRequest request) throws RequestErrorResponse {
        User user = ContextManager.get().getUser();
        // The updater client (user id 0, name containing "(Organization Updater)") skips the page
        // read-permission check; a signed-in user with such a name does not.
        boolean isClient = user.getUserId() == 0 && user.getUserName().contains("(Organization Updater)");
        // Every error text and header label below comes from the messages bundle in the user's
        // locale; a key missing from that bundle makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Start time in milliseconds; the elapsed time is stored only when the method reaches its
        // end, so any exception on the way skips setControlDuration.
        Long start = System.currentTimeMillis();

        if (!isClient) {   // Checks the read authorizations of the current user.
            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.summary.list");
            // Any read level under 5 on the personnel summary list page is refused before anything
            // is converted or written.
            if (readPermission < 5)
                throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // convertList returns a two-element list: index 0 holds the header names and index 1 a
        // LinkedList of TemporaryPersonnelEntity rows, and the casts below depend on that order.
        List<Object> result = ImportControlConvertOrganization.convertList(this.getClass(), request);
        // The same indexColumn, taken from the db_column array, goes both to the validator and to
        // the repository write, so both work on one column position.
        Integer indexColumn = ImportControlConvertOrganization.findIndexColumn(this.getClass(), new JSONObject(request.getColumnJson()).getJSONArray("db_column"));
        
        List<String> header = (List<String>) result.get(0);
        LinkedList<TemporaryPersonnelEntity> personnelEntityList = (LinkedList<TemporaryPersonnelEntity>) result.get(1);

        JSONObject columnJson = new JSONObject(request.getColumnJson());
        // This runs before the header check and before any new writes, so whatever it removes for
        // this import id stays removed even if the header check then throws.
        importUtilRepository.removeTempByImportId(request.getImportId());
        // Runs after the cleanup of temporary rows but before anything new is stored; if it
        // throws, nothing from this request has been written yet.
        ImportGenericUtils.checkImportHeader(this.getClass(), columnJson.getJSONArray("db_column"), request.getProgressType());

        // A columnMatched value of 0 triggers addColumnCheck; any other value skips it.
        if (request.getColumnMatched() == 0) {
            importPersonnelRepository.addColumnCheck(request);
        }

        // The validator is picked by this class and returns a general object, which is cast here;
        // a validator returning another type for this class would raise ClassCastException.
        ImportPersonnelValidatorEntity importPersonnelValidatorEntity = (ImportPersonnelValidatorEntity) runValidator.runValid(this.getClass(), personnelEntityList, indexColumn, request.getProgressType());

        //Inserts the imported data into the database table along with the control result.
        importPersonnelRepository.importControlAddData(header, importPersonnelValidatorEntity, request, indexColumn);
        // Called with the same request after the rows are added and before isAvailable is asked,
        // so the availability check runs on data written by both calls.
        importPersonnelRepository.importSetOrganizations(request);

        // When isAvailable returns false the method stops with a body that holds a one-element
        // message array and a fail_already_insert text; the rows written above are left as they
        // are by this method.
        if (!importPersonnelRepository.isAvailable(importPersonnelValidatorEntity, request)) {
            JSONObject json = new JSONObject();
            JSONArray message = new JSONArray();
            message.put(bundle.getString("personnel_import_insert_fail_already_insert"));
            json.put("message", message);
            json.put("fail_already_insert", bundle.getString("personnel_import_insert_fail_message"));
            throw new RequestErrorResponse(json);
        }

        // Database validation runs only after the availability check passes, and getControlResult
        // then reads the outcome for the same request.
        importPersonnelRepository.importControlValidate(request);
        List<OrganizationControlResultEntity> resultDb = importPersonnelRepository.getControlResult(request);   // Fetches the import control results from the database.

        // The database results are attached to the validator entity before that entity is turned
        // into the error JSON.
        importPersonnelValidatorEntity.setResultFromDb(resultDb);

        JSONObject response;
        response = PreparingImportPersonnelControlResult.prepareErrorAsJson(importPersonnelValidatorEntity);
        response.put("import_id", request.getImportId());
        JSONArray arrayData = new JSONArray();

        // Rows are read back from storage by import id instead of reusing personnelEntityList, so
        // the response shows the stored data.
        List<TemporaryPersonnelEntity> insertedList = importPersonnelRepository.getImport(request.getImportId());
        importPersonnelValidatorEntity.setResultFromDb(resultDb);

        // Each row becomes an array of 19 values in the same order as headerArray below; a null
        // field is written as JSONObject.NULL so every row keeps all 19 positions.
        for (TemporaryPersonnelEntity entity : insertedList) {
            JSONArray array = new JSONArray();
            array.put(entity.getFirstName() != null ? entity.getFirstName() : JSONObject.NULL);
            array.put(entity.getUserName() != null ? entity.getUserName() : JSONObject.NULL);
            array.put(entity.getSiteName() != null ? entity.getSiteName() : JSONObject.NULL);
            array.put(entity.getDepartmentName() != null ? entity.getDepartmentName() : JSONObject.NULL);
            array.put(entity.getCompanyName() != null ? entity.getCompanyName() : JSONObject.NULL);
            array.put(entity.getEmployeeRecordNumber() != null ? entity.getEmployeeRecordNumber() : JSONObject.NULL);
            array.put(entity.getEmail() != null ? entity.getEmail() : JSONObject.NULL);
            array.put(entity.getTitle() != null ? entity.getTitle() : JSONObject.NULL);
            array.put(entity.getProfileName() != null ? entity.getProfileName() : JSONObject.NULL);
            array.put(entity.getLocale() != null ? entity.getLocale() : JSONObject.NULL);
            array.put(entity.getExtensionNames() != null ? entity.getExtensionNames() : JSONObject.NULL);
            array.put(entity.getHomePhone() != null ? entity.getHomePhone() : JSONObject.NULL);
            array.put(entity.getMobilePhone() != null ? entity.getMobilePhone() : JSONObject.NULL);
            array.put(entity.getOfficePhone() != null ? entity.getOfficePhone() : JSONObject.NULL);
            array.put(entity.getOtherPhone() != null ? entity.getOtherPhone() : JSONObject.NULL);
            array.put(entity.getDirectPhone() != null ? entity.getDirectPhone() : JSONObject.NULL);
            array.put(entity.getUserTypeAsString() != null ? entity.getUserTypeAsString() : JSONObject.NULL);
            array.put(entity.getHuntGroupAsString() != null ? entity.getHuntGroupAsString() : JSONObject.NULL);
            array.put(entity.getNotes() != null ? entity.getNotes() : JSONObject.NULL);

            arrayData.put(array);
        }

        response.put("rows", arrayData);

        // Labels follow the order of the row arrays above, so adding or moving a column means
        // changing both lists together.
        JSONArray headerArray = new JSONArray();

        headerArray.put(bundle.getString("import_header_first_name"));
        headerArray.put(bundle.getString("import_header_user_name"));
        headerArray.put(bundle.getString("import_header_site_name"));
        headerArray.put(bundle.getString("import_header_department_name"));
        headerArray.put(bundle.getString("import_header_company_name"));
        headerArray.put(bundle.getString("import_header_employee_record_number"));
        headerArray.put(bundle.getString("import_header_email"));
        headerArray.put(bundle.getString("import_header_title"));
        headerArray.put(bundle.getString("import_header_profile_name"));
        headerArray.put(bundle.getString("import_header_locale"));
        headerArray.put(bundle.getString("import_header_extensions_names"));
        headerArray.put(bundle.getString("import_header_home_phone"));
        headerArray.put(bundle.getString("import_header_mobile_phone"));
        headerArray.put(bundle.getString("import_header_office_phone"));
        headerArray.put(bundle.getString("import_header_other_phone"));
        headerArray.put(bundle.getString("import_header_direct_phone"));
        headerArray.put(bundle.getString("import_header_user_type"));
        headerArray.put(bundle.getString("import_header_hunt_group"));
        headerArray.put(bundle.getString("notes"));

        response.put("header", headerArray);

        // For example, a start of 1000 and an end of 1450 store 450 ms as the control duration for
        // this import id.
        importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);
        return response;
    }

    @Override
    public JSONObject save(Integer importId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        Long start = System.currentTimeMillis();

        // Here the updater client is recognized by its name alone, with no user id check, and its
        // messages are always in English; every other user gets their own locale.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en" : user.getLocale()));
        List<TemporaryPersonnelEntity> result = importPersonnelRepository.save(importId);

        // A first result row of type -1 is reported with the site_import_timeout message, and the
        // exception is thrown before any cleanup or cache clearing; an empty result passes this
        // check.
        if (!CollectionUtils.isEmpty(result) && result.get(0).getResultType() == -1) {
            throw new UnprocessableEntityException(bundle.getString("site_import_timeout"));
        }

        JSONObject json = new JSONObject();
        // Types 1, 2 and 3 map to inserted, updated and deleted, and rows of any other type are
        // ignored. If two rows share a type, the later total replaces the earlier one. For
        // example, rows (1, 5) and (2, 3) give inserted 5 and updated 3, with no deleted key.
        for (TemporaryPersonnelEntity entity : result) {
            if (entity.getResultType() == 1)
                json.put("inserted", entity.getTotal());
            if (entity.getResultType() == 2)
                json.put("updated", entity.getTotal());
            if (entity.getResultType() == 3)
                json.put("deleted", entity.getTotal());
        }
        // Reached only when the save did not report a timeout.
        importPersonnelRepository.deleteSearchColumnsForPersonnelImports(importId);
        json.put("message", bundle.getString("personnel_import_insert_successfully"));
        JSONObject data = new JSONObject();
        data.put("data", json);

        // Caches are cleared after the repository save, so later reads rebuild user, extension,
        // phone number, company and permission data; the dashboard reset targets only the
        // settings/personnel url.
        userService.deleteAllUserProfileCacheValues();
        userService.deleteAllExtensionsCacheValues();
        userService.deleteAllUserCacheValues();
        userService.deleteUserAllTellNumbersCacheValues();
        userService.deleteAllPersonnelTelNumbersCacheValues();
        companyService.deleteAllUserAuthorisedCompaniesCacheValues();
        permissionsService.deleteAllPermissionCacheValues();
        customDashboardService.resetCacheByUrl("settings/personnel");

        importDuration.setSaveDuration(importId, System.currentTimeMillis() - start);
        return data;
    }

    @Override
    public void arvdelete(int importId, Integer writePermission) {
        if ((writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue()) || (writePermission == PermissionTypeEnums.COMPANY.getValue())) {
            importPersonnelRepository.arvdelete(importId);
        }
    }

    @Override
    public void delete(HttpServletRequest request, int importId, Integer writePermission) {
        if (!((writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue()) || (writePermission == PermissionTypeEnums.COMPANY.getValue()))) {
            throw new AuthorizedException();
        }
        importUtilRepository.removeTempByImportId(importId);
        importPersonnelRepository.delete(importId);
    }
}
