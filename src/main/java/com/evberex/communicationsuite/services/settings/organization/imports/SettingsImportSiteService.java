/*
 * Runs the two stages of a site spreadsheet import, plus its removal. controlSite checks read
 * permission on the sites page, converts the request into a header and rows, and clears temporary
 * rows for the import id. It then validates the rows and stores them with their control results in
 * a single repository call. It answers with the error JSON, the stored rows and localized headers.
 * save commits the import by id, reports inserted, updated and deleted counts and clears user,
 * extension, phone number, company and permission caches. Both stages record their duration for
 * the import id, and delete requires administrator or company write permission.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportSiteValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;
import com.evberex.communicationsuite.models.entities.table.TemporarySiteEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportSiteService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportControlConvertOrganization;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportDuration;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IRunImportValidator;
import com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations.PreparingImportSiteControlResult;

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
public class SettingsImportSiteService implements ISettingsImportSiteService {
    private IUserService userService;
    private IPermissionsService permissionsService;
    private ISettingsCompanyService companyService;
    private IPermissionsRepository permissionsRepository;
    private IImportSiteRepository importSiteRepository;
    private IImportUtilRepository importUtilRepository;
    private IRunImportValidator runValidator;
    private IImportDuration importDuration;

    public SettingsImportSiteService(
            IUserService userService,
            IPermissionsService permissionsService,
            ISettingsCompanyService companyService,
            IPermissionsRepository permissionsRepository,
            IImportSiteRepository importSiteRepository,
            IImportUtilRepository importUtilRepository,
            IRunImportValidator runValidator,
            IImportDuration importDuration
    ) {
        this.userService = userService;
        this.permissionsService = permissionsService;
        this.companyService = companyService;
        this.permissionsRepository = permissionsRepository;
        this.importSiteRepository = importSiteRepository;
        this.importUtilRepository = importUtilRepository;
        this.runValidator = runValidator;
        this.importDuration = importDuration;
    }

    @Override
    public JSONObject controlSite(ImportOrganizationRequest request) throws RequestErrorResponse {
        User user = ContextManager.get().getUser();
        // The updater client (user id 0, name containing "(Organization Updater)") skips the
        // read-permission check below; a signed-in user with such a name does not.
        boolean isClient = user.getUserId() == 0 && user.getUserName().contains("(Organization Updater)");
        // Labels and error texts come from the messages bundle in the user's locale; a key missing
        // there makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The elapsed time is stored only if the method reaches its end; any exception skips
        // setControlDuration.
        Long start = System.currentTimeMillis();

        if (!isClient) {   // Checks the read authorizations of the current user.
            Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.sites");
            if (readPermission < 5)
                throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // Index 0 holds the header names and index 1 a LinkedList of TemporaryControlSiteEntity
        // rows; the casts below rely on that order.
        List<Object> result = ImportControlConvertOrganization.convertList(this.getClass(), request);
        Integer indexColumn = ImportControlConvertOrganization.findIndexColumn(this.getClass(), new JSONObject(request.getColumnJson()).getJSONArray("db_column"));

        List<String> header = (List<String>) result.get(0);
        LinkedList<TemporaryControlSiteEntity> siteEntityList = (LinkedList<TemporaryControlSiteEntity>) result.get(1);

        JSONObject columnJson = new JSONObject(request.getColumnJson());
        // Removes temporary rows already stored under this import id. This happens after the
        // permission check above.
        importUtilRepository.removeTempByImportId(request.getImportId());
        // Runs before any new data is stored, so a failing header check leaves only the cleanup
        // above done.
        ImportGenericUtils.checkImportHeader(this.getClass(), columnJson.getJSONArray("db_column"), request.getProgressType());

        // Only a columnMatched value of 0 triggers addColumnCheck.
        if (request.getColumnMatched() == 0) {
            importSiteRepository.addColumnCheck(request);
        }

        // rowCount is taken from the converted list before validation and handed to the repository
        // write together with the validator output.
        int rowCount = siteEntityList.size();
        //Determines the control result of the imported data.
        ImportSiteValidatorEntity importSiteValidatorEntity = (ImportSiteValidatorEntity) runValidator.runValid(this.getClass(), siteEntityList, indexColumn, request.getProgressType());
        //Inserts the imported data into the database table along with the control result.
        List<OrganizationControlResultEntity> resultDb = importSiteRepository.importControlSite(header, importSiteValidatorEntity, request, rowCount, indexColumn);
        // Here one repository call both stores the rows and returns the control results, which are
        // attached to the validator entity before it is turned into JSON.
        importSiteValidatorEntity.setResultFromDb(resultDb);

        // A null or empty result list stops the method with a one-element message array and a
        // fail_already_insert text, using the site message keys.
        if (CollectionUtils.isEmpty(resultDb)) {
            JSONObject json = new JSONObject();
            JSONArray message = new JSONArray();
            message.put(bundle.getString("site_import_insert_fail_already_insert"));
            json.put("message", message);
            json.put("fail_already_insert", bundle.getString("site_import_insert_fail_message"));
            throw new RequestErrorResponse(json);
        }

        JSONObject response;
        response = PreparingImportSiteControlResult.prepareErrorAsJson(importSiteValidatorEntity);
        JSONArray arrayData = new JSONArray();

        // Rows are read back from storage by import id, with false passed as the second argument,
        // so the response shows stored data rather than the converted list.
        List<TemporarySiteEntity> insertedList = importSiteRepository.getImportSite(request.getImportId(), false);
        importSiteValidatorEntity.setResultFromDb(resultDb);

        // Each site row becomes 14 values in the same order as headerArray. Work days pass through
        // convertWorkDaysToHumanReadable, every other field is written as returned, and nulls
        // become JSONObject.NULL so positions stay aligned.
        for (TemporarySiteEntity entity : insertedList) {
            JSONArray array = new JSONArray();
            array.put(entity.getSiteName() != null ? entity.getSiteName() : JSONObject.NULL);
            array.put(entity.getSiteCode() != null ? entity.getSiteCode() : JSONObject.NULL);
            array.put(entity.getDescription() != null ? entity.getDescription() : JSONObject.NULL);
            array.put(entity.getSiteCountryCode() != null ? entity.getSiteCountryCode() : JSONObject.NULL);
            array.put(entity.getSiteAreaCode() != null ? entity.getSiteAreaCode() : JSONObject.NULL);
            array.put(entity.getTelNumbersString() != null ? entity.getTelNumbersString() : JSONObject.NULL);
            array.put(entity.getPbxs() != null ? entity.getPbxs() : JSONObject.NULL);
            array.put(entity.getExtStart() != null ? entity.getExtStart() : JSONObject.NULL);
            array.put(entity.getExtEnd() != null ? entity.getExtEnd() : JSONObject.NULL);
            array.put(entity.getUnifiedUnDefinedUserString() != null ? entity.getUnifiedUnDefinedUserString() : JSONObject.NULL);
            array.put(entity.getStartWorkHour() != null ? entity.getStartWorkHour() : JSONObject.NULL);
            array.put(entity.getEndWorkHour() != null ? entity.getEndWorkHour() : JSONObject.NULL);
            array.put(entity.getWorkDays() != null ? ImportGenericUtils.convertWorkDaysToHumanReadable(entity.getWorkDays()) : JSONObject.NULL);
            array.put(entity.getTimeout() != null ? entity.getTimeout() : JSONObject.NULL);
            arrayData.put(array);
        }

        response.put("rows", arrayData);

        // Labels match the row arrays one to one, so a column change needs both lists edited
        // together.
        JSONArray headerArray = new JSONArray();

        headerArray.put(bundle.getString("import_header_site_name"));
        headerArray.put(bundle.getString("import_header_site_code"));
        headerArray.put(bundle.getString("Description"));
        headerArray.put(bundle.getString("Country_code"));
        headerArray.put(bundle.getString("Area_code"));
        headerArray.put(bundle.getString("Phone_numbers"));
        headerArray.put(bundle.getString("Pbx_in_use"));
        headerArray.put(bundle.getString("Extension_start"));
        headerArray.put(bundle.getString("Extension_end"));
        headerArray.put(bundle.getString("Unified_undefined_users"));
        headerArray.put(bundle.getString("import_header_site_start_work_time"));
        headerArray.put(bundle.getString("import_header_site_end_work_time"));
        headerArray.put(bundle.getString("import_header_site_workdays"));
        headerArray.put(bundle.getString("import_header_site_timeout"));

        response.put("header", headerArray);

        // Stores the control duration in milliseconds for this import id; for example, 1000 to
        // 1320 gives 320.
        importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);
        return response;
    }

    @Override
    public JSONObject save(Integer importId) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Long start = System.currentTimeMillis();
        List<TemporarySiteEntity> result = importSiteRepository.saveSite(importId);

        // A first result row of type -1 throws the timeout message before any cleanup or cache
        // clearing; an empty list passes.
        if (!CollectionUtils.isEmpty(result) && result.get(0).getResultType() == -1) {
            throw new UnprocessableEntityException(bundle.getString("site_import_timeout"));
        }

        JSONObject json = new JSONObject();
        // Types 1, 2 and 3 fill inserted, updated and deleted, and a later row of the same type
        // overwrites the earlier total. For example, rows (3, 2) and (3, 4) give deleted 4.
        for (TemporarySiteEntity entity : result) {
            if (entity.getResultType() == 1)
                json.put("inserted", entity.getTotal());
            if (entity.getResultType() == 2)
                json.put("updated", entity.getTotal());
            if (entity.getResultType() == 3)
                json.put("deleted", entity.getTotal());
        }
        // Reached only when the save did not report a timeout.
        importSiteRepository.deleteSearchColumnsForSiteImports(importId);
        json.put("message", bundle.getString("site_import_insert_successfully"));
        JSONObject data = new JSONObject();
        data.put("data", json);

        // Cache clears follow the save so that later reads rebuild user, extension, phone number,
        // company and permission data.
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

    @Override
    public void delete(HttpServletRequest request, int importId, Integer writePermission) {
        if (!((writePermission == PermissionTypeEnums.ADMINISTRATOR.ordinal()) || (writePermission == PermissionTypeEnums.COMPANY.ordinal())))
            throw new AuthorizedException();

        // Temporary rows for the import id are removed first, then the site import itself.
        importUtilRepository.removeTempByImportId(importId);
        importSiteRepository.deleteSiteImport(importId);
    }
}
