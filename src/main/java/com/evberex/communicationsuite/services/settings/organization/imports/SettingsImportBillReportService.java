/*
 * Validates and stores bill report imports in two phases keyed by an import id. control checks
 * read access unless the caller is a client. It converts the request into a header and rows,
 * locates the index column, clears earlier temporary data, checks the header and validates the
 * rows. If the repository reports the import as available, it stages and validates the data. Then,
 * for a matching auto-updater source, it compares the incoming row count with that source's last
 * import count and control limit. save commits the staged id and reports totals. arvdelete and
 * delete remove import data depending on the caller's write permission.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportBillReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportBillReportService;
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

@Service
public class SettingsImportBillReportService implements ISettingsImportBillReportService {

	/**
	 * Dependencies are set only by the constructor.
	 */
	private IRunImportValidator runValidator;
	private IImportUtilRepository importUtilRepository;
	private IPermissionsRepository permissionsRepository;
	private IImportBillReportRepository importBillReportRepository;
	private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;
	private IImportDuration importDuration;


	/**
	 * Either returns {"import_id": id} after staging, or throws RequestErrorResponse carrying a
	 * JSON message.
	 */
	@Override
	public JSONObject control(ImportOrganizationRequest request) throws RequestErrorResponse {

		JSONObject json = new JSONObject();
		JSONArray message = new JSONArray();

		User user = ContextManager.get().getUser();
		// Any user whose name contains "(Organization Updater)" counts as a client here, whatever
		// the user id.
		boolean isClient =user.getUserName().contains("(Organization Updater)");
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Long start = System.currentTimeMillis();

		if(!isClient){
			// Read permission is looked up for the page id "coming soon"; values below 5 abort
			// with the localized "Unauthorized" text.
			Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),"coming soon");
			if (readPermission < 5) {
				throw new AuthorizedException(bundle.getString("Unauthorized"));
			}
		}


		// convertList yields the header at index 0 and the rows at index 1; findIndexColumn takes
		// its position from the db_column array.
		List<Object> result = ImportControlConvertOrganization.convertList(this.getClass(), request);
		Integer indexColumn = ImportControlConvertOrganization.findIndexColumn(this.getClass(), new JSONObject(request.getColumnJson()).getJSONArray("db_column"));

		List<String> header = (List<String>) result.get(0);
		LinkedList<TemporaryControlBillReportEntity> billReportEntityList = (LinkedList<TemporaryControlBillReportEntity>) result.get(1);

		JSONObject columnJson = new JSONObject(request.getColumnJson());

		// Earlier temporary data for this import id is removed before any new rows are staged.
		importUtilRepository.removeTempByImportId(request.getImportId());
		ImportGenericUtils.checkImportHeader(this.getClass(), columnJson.getJSONArray("db_column"), request.getProgressType());

		if (request.getColumnMatched() == 0) {
			importBillReportRepository.addColumnCheck(request);
		}

		// The validator receives the rows, the index column and the progress type, and its result
		// is cast to the bill-report validator entity.
		ImportBillReportValidatorEntity importBillReportValidatorEntity = (ImportBillReportValidatorEntity) runValidator.runValid(this.getClass(), billReportEntityList, indexColumn, request.getProgressType());

		// If the repository reports the import as not available, the call fails with an
		// already-inserted message and a fail_already_insert text, before anything is staged.
		if (!importBillReportRepository.isAvailable(importBillReportValidatorEntity, request)) {
			message.put(bundle.getString("bill_report_import_insert_fail_already_insert"));
			json.put("message", message);
			json.put("fail_already_insert", bundle.getString("bill_report_import_insert_fail_message"));
			throw new RequestErrorResponse(json);
		}

		// Data is staged first and then validated, since importControlValidate is given only the
		// request and works on what was stored for it.
		importBillReportRepository.importControlAddData(header, importBillReportValidatorEntity, request, indexColumn);
		importBillReportRepository.importControlValidate(request);

		/* Auto Updater Control Limit */
		AutoUpdaterSourcesEntity autoUpdaterSourcesEntity = settingsAutoUpdateRepository.getSourceByIdAndCompany(request.getImportId(), request.getSourceId());

		// The check is skipped when no source matches; it runs after the rows above were staged.
		if (Objects.nonNull(autoUpdaterSourcesEntity)) {
			JSONObject param = new JSONObject(autoUpdaterSourcesEntity.getParam());
			// controlLimit is a percentage string; "80%" becomes 0.8, so with a last count of 1000
			// the threshold is 800: 750 incoming rows abort, and 800 continue because the
			// comparison is strict. A null last count becomes 0 and never aborts.
			double controlLimit = Double.parseDouble(param.getString("controlLimit").replaceAll("%","")) / 100;
			int lastImportRowCount = Objects.isNull(autoUpdaterSourcesEntity.getLastImportRowCount()) ? 0 : autoUpdaterSourcesEntity.getLastImportRowCount();

			// Abort if the incoming row count is below the last total * control limit
			if ((lastImportRowCount * controlLimit) > billReportEntityList.size()) {
				String msg ="The previous import for " + autoUpdaterSourcesEntity.getCompanyName() + " company " +
						"had " +
						lastImportRowCount +
						" rows. " +
						"Since the control limit for this data source is set at " +
						(controlLimit * 100) +
						"%" + " and" +
						" the incoming number of rows (" +
						billReportEntityList.size() +
						") fall " +
						"below this threshold, the import is aborted.";
				// The message is put on the same json object used for the earlier error, as a
				// plain English string rather than a bundle text.
				json.put("message", msg);
				throw new RequestErrorResponse(json);
			}
		}
		/* END Auto Updater Control Limit */

		JSONObject response = new JSONObject();
		response.put("import_id",request.getImportId());
		importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);
		return response;
	}

	/**
	 * Commits the staged bill report rows and returns {"data": {...}} with per-type totals and a
	 * success message.
	 */
	@Override
	public JSONObject save(Integer importId) throws UnprocessableEntityException {

		User user = ContextManager.get().getUser();
		boolean isClient =user.getUserName().contains("(Organization Updater)");
		// Client callers always get English messages; other users get their own locale.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en":user.getLocale()));

		Long start = System.currentTimeMillis();
		List<TemporaryControlBillReportEntity> result = importBillReportRepository.save(importId);

		// A first result with type -1 aborts with the "site_import_timeout" text; types 1, 2 and 3
		// then fill inserted, updated and deleted.
		if(!CollectionUtils.isEmpty(result) && result.get(0).getResultType() == -1){
			throw new UnprocessableEntityException(bundle.getString("site_import_timeout"));
		}

		JSONObject json = new JSONObject();
		for (TemporaryControlBillReportEntity entity : result) {

			if (entity.getResultType() == 1)
				json.put("inserted", entity.getTotal());

			if (entity.getResultType() == 2)
				json.put("updated", entity.getTotal());

			if (entity.getResultType() == 3)
				json.put("deleted", entity.getTotal());
		}

		json.put("message",bundle.getString("bill_report_import_insert_successfully"));

		JSONObject data = new JSONObject();
		data.put("data", json);

		importDuration.setSaveDuration(importId, System.currentTimeMillis() - start);
		return data;
	}

	/**
	 * With a write permission other than the ADMINISTRATOR or COMPANY value, the method returns
	 * without deleting and without throwing.
	 */
	@Override
	public void arvdelete(int importId, Integer writePermission) {
		if ((writePermission == PermissionTypeEnums.ADMINISTRATOR.getValue()) || (writePermission == PermissionTypeEnums.COMPANY.getValue())) {
			importBillReportRepository.arvdelete(importId);
		}
	}

	/**
	 * Removes the temporary import data of the given import.
	 */
	@Override
	public void delete(HttpServletRequest request, int importId, Integer writePermission){
		// Permission is compared with the ordinal positions of the ADMINISTRATOR and COMPANY
		// constants; any other value throws AuthorizedException before anything is removed.
		if (writePermission != PermissionTypeEnums.ADMINISTRATOR.ordinal() && writePermission != PermissionTypeEnums.COMPANY.ordinal()) {
			throw new AuthorizedException();
		}

		// Temporary rows for the id are removed first, then the repository's bill report data for
		// it.
		importUtilRepository.removeTempByImportId(importId);
		importBillReportRepository.delete(importId);
	}

	public SettingsImportBillReportService(final IRunImportValidator runValidator,
										   final IImportUtilRepository importUtilRepository,
										   final IPermissionsRepository permissionsRepository,
										   final IImportBillReportRepository importBillReportRepository,
										   final ISettingsAutoUpdateRepository settingsAutoUpdateRepository,
										   final IImportDuration importDuration) {
		this.runValidator = runValidator;
		this.importUtilRepository = importUtilRepository;
		this.permissionsRepository = permissionsRepository;
		this.importBillReportRepository = importBillReportRepository;
		this.settingsAutoUpdateRepository = settingsAutoUpdateRepository;
		this.importDuration = importDuration;
	}
}
