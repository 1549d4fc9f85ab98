/*
 * Runs a two-phase phonebook import keyed by an import id, using the current user from
 * ContextManager and messages from that user's locale. controlPhonebook turns the uploaded request
 * into temporary rows and checks read access. It then clears earlier temporary data for the id,
 * checks the header and runs the repository control. It returns a localized fail/success/warning
 * report with a five-column preview of the staged rows. save commits the staged id, reports totals
 * per result type and clears user, company and permission caches, while deleteImportPhonebook
 * discards staged data after a write-permission check; control and save each record their elapsed
 * time through importDuration.
 */
package com.evberex.communicationsuite.services.settings.organization.imports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryPhoneBookEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.telnumbers.TemporaryControlPhonebookEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.IImportPhonebookRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.telnumbers.IPhonebookImportService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportControlConvertOrganization;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportDuration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The service class responsible for performing phonebook import operations.
 * This class provides functionality for control, deletion, and saving of imported phonebook data.
 * It implements the IPhonebookImportService interface.
 * The class includes several dependencies injected through the constructor.
 */
@Service
public class PhonebookImportService implements IPhonebookImportService {

	/**
	 * Collaborators are assigned once by the constructor and only read afterwards.
	 */
	private IUserService userService;
	private IPermissionsService permissionsService;
	private ISettingsCompanyService companyService;
	private IImportUtilRepository importUtilRepository;
	private IPermissionsRepository permissionsRepository;
	private IImportPhonebookRepository phonebookImportRepository;
	private IImportDuration importDuration;


	/**
	 * Staged rows and messages are stored under request.getImportId(), which save and
	 * deleteImportPhonebook later take to finish or discard the same import.
	 */
	@Override
	public JSONObject controlPhonebook(ImportOrganizationRequest request) throws RequestErrorResponse {

		User user = ContextManager.get().getUser();
		// Only a caller with user id 0 whose name contains "(Organization Updater)" counts as a
		// client; such callers skip the read-permission check below.
		boolean isClient =user.getUserId() == 0 && user.getUserName().contains("(Organization Updater)");
		// Every later bundle.getString call with a key the bundle lacks throws
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Long start = System.currentTimeMillis();

		// convertList returns a list whose element at index 1 holds the parsed rows; the cast
		// assumes that element is a LinkedList of control entities.
		List<Object>  result= ImportControlConvertOrganization.convertList(this.getClass(), request);
		LinkedList<TemporaryControlPhonebookEntity> phonebookEntityList = (LinkedList<TemporaryControlPhonebookEntity>)result.get(1);


		if(!isClient){
			// Non-client users need a read permission of at least 5 on the "phonebook" page,
			// otherwise the localized "Unauthorized" text is thrown.
			Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),"phonebook");

			if (readPermission < 5)
				throw new AuthorizedException(bundle.getString("Unauthorized"));
		}


		JSONObject columnJson = new JSONObject(request.getColumnJson());
		// Temporary data already stored under this import id is removed before the header check
		// and the new control run.
		importUtilRepository.removeTempByImportId(request.getImportId());
		ImportGenericUtils.checkImportHeader(this.getClass(),columnJson.getJSONArray("db_column") , request.getProgressType());

		// When the request reports no matched columns (0), the repository is first given the
		// request to record a column check.
		if (request.getColumnMatched() == 0) {
			phonebookImportRepository.addColumnCheck(request);
		}

		// Each result map carries a "message" key and a "count"; prepareErrorAsJson turns these
		// into the report.
		List<Map<String, Object>> controlResults = phonebookImportRepository.importControlPhonebook(phonebookEntityList,request, user);

		JSONObject response = prepareErrorAsJson(controlResults, request.getImportId());

		JSONArray arrayData = new JSONArray();
		// Staged rows are read back after the control run, so the preview shows what the
		// repository stored, not the raw request.
		List<TemporaryControlPhonebookEntity> insertedList = phonebookImportRepository.getImportPhonebook(request.getImportId());

		for (TemporaryControlPhonebookEntity entity : insertedList) {
			JSONArray array = new JSONArray();
			// Every cell is written explicitly, with JSONObject.NULL in place of null, so each row
			// keeps five positions in the same order as the header array built below.
			array.put(entity.getName() == null ? JSONObject.NULL : entity.getName());
			array.put(entity.getCompany() == null ? JSONObject.NULL : entity.getCompany());
			array.put(entity.getLabel() == null ? JSONObject.NULL : entity.getLabel());
			array.put(entity.getPhoneNumber() == null ? JSONObject.NULL : entity.getPhoneNumber());
			array.put(entity.getPhonebook() == null ? JSONObject.NULL : entity.getPhonebook());
			arrayData.put(array);
		}

		response.put("rows", arrayData);

		JSONArray headerArray = new JSONArray();
		headerArray.put(bundle.getString("Name"));
		headerArray.put(bundle.getString("Company"));
		headerArray.put(bundle.getString("Label"));
		headerArray.put(bundle.getString("Phone_number"));
		headerArray.put(bundle.getString("Phonebook"));

		response.put("header", headerArray);

		// The recorded control time spans from conversion to the finished response.
		importDuration.setControlDuration(request.getImportId(), System.currentTimeMillis() - start);
		return response;
	}

	/**
	 * Only a write permission equal to the ADMINISTRATOR or COMPANY value is accepted; then the
	 * temporary rows and then the phonebook import data for the id are removed.
	 */
	@Override
	public void deleteImportPhonebook(HttpServletRequest request, int importId) {
		User user = ContextManager.get().getUser();
		PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
		Integer writePermission = permissionEntity.getWriteF();

		if (writePermission != PermissionTypeEnums.ADMINISTRATOR.getValue() && writePermission != PermissionTypeEnums.COMPANY.getValue()) {
			throw new AuthorizedException();
		}

		importUtilRepository.removeTempByImportId(importId);
		phonebookImportRepository.deletePhonebook(importId);
	}

	/**
	 * Sorts control messages into fail, success and warning arrays, formats each with its count,
	 * and sets save_disable to 0 only if something can be inserted or updated.
	 */
	private JSONObject prepareErrorAsJson(List<Map<String, Object>> controlResults, Integer importId) {

		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		JSONArray jsonFail = new JSONArray();
		JSONArray jsonSuccess = new JSONArray();
		JSONArray jsonWarning = new JSONArray();
		JSONObject jsonResponse = new JSONObject();
		JSONObject jsonCount = new JSONObject();
		// Stays 1 unless an insert or update message is seen.
		int saveDisable = 1;

		for (Map<String, Object> messages: controlResults) {
			// Entries without a message, and the "redundant_phonebook_total" entry, produce no
			// output.
			if (Objects.nonNull(messages.get("message")) && !messages.get("message").equals("redundant_phonebook_total")) {
				String msg = "";
				try {
					if (!messages.get("message").equals("redundant_phonebook_in_the_file")) {
						msg = MessageFormat.format(bundle.getString((String) messages.get("message")), messages.get("count"));
					} else if (messages.get("message").equals("redundant_phonebook_in_the_file")) {
						// The second placeholder is this entry's count minus the count of the last
						// entry in controlResults; for example, a count of 12 and a last count of
						// 4 give newRecords 8.
						int record = Integer.parseInt(controlResults.get((controlResults.size() - 1)).get("count").toString());
						int newRecords = Integer.parseInt(messages.get("count").toString()) - record;
						msg = MessageFormat.format(bundle.getString((String) messages.get("message")), messages.get("count"), newRecords);
					}
				} catch (MissingResourceException e) {
					// When the bundle has no text for the key, the key itself is used as the
					// pattern, with the count as its argument.
					msg = MessageFormat.format((String) messages.get("message"), messages.get("count"));
				}

				// Messages outside this list are reported as failures; the listed ones go to
				// success or warning below.
				List<String> excludeList = new ArrayList<>();
				excludeList.add("new_company_will_be_created");
				excludeList.add("eligible_to_insert_phonebook");
				excludeList.add("eligible_to_update_phonebook");
				excludeList.add("phonebook_import_fail_notupdate");
				excludeList.add("redundant_phonebook_in_the_file");
				String message = (String) messages.get("message");

				// there are failed records to import
				if (!excludeList.contains(message)) {
					jsonFail.put(msg);
					// Each failure message overwrites fail_count, so it ends up holding the count
					// of the last failure seen.
					jsonCount.put("fail_count", messages.get("count"));
					continue;
				}

				if (message.equals("eligible_to_insert_phonebook")) {
					jsonSuccess.put(msg);
					jsonCount.put("insert_count", messages.get("count"));
					saveDisable = 0;
				} else if (message.equals("eligible_to_update_phonebook")) {
					jsonSuccess.put(msg);
					jsonCount.put("update_count", messages.get("count"));
					saveDisable = 0;
				} else if (message.equals("phonebook_import_fail_notupdate")) {
					jsonSuccess.put(msg);
					jsonCount.put("not_update_count", messages.get("count"));
				}else {
					// remaining excluded messages are reported as warnings
					jsonWarning.put(msg);
				}
			}
		}

		// The response holds "counts", "result" (fail, success and warning arrays), "import_id"
		// and "save_disable".
		JSONObject result = new JSONObject();
		result.put("fail", jsonFail);
		result.put("success", jsonSuccess);
		result.put("warning", jsonWarning);

		jsonResponse.put("counts", jsonCount);
		jsonResponse.put("result", result);
		jsonResponse.put("import_id", importId);
		jsonResponse.put("save_disable", saveDisable);
		return jsonResponse;
	}

	/**
	 * Commits the rows staged for importId and returns {"data": {...}} with totals and a localized
	 * success message.
	 */
	@Override
	public JSONObject save(Integer importId) throws UnprocessableEntityException {

		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		Long start = System.currentTimeMillis();
		List<TemporaryPhoneBookEntity> result = phonebookImportRepository.save(importId);

		// A first result with type -1 aborts with the "site_import_timeout" message; an empty
		// result passes and yields only the message.
		if(!CollectionUtils.isEmpty(result) && result.get(0).getResultType() == -1){
			throw new UnprocessableEntityException(bundle.getString("site_import_timeout"));
		}

		JSONObject json = new JSONObject();
		// Types 1, 2 and 3 map to inserted, updated and deleted; other types are ignored, and a
		// repeated type overwrites the earlier total.
		for (TemporaryPhoneBookEntity entity : result) {

			if (entity.getResultType() == 1)
				json.put("inserted", entity.getTotal());

			if (entity.getResultType() == 2)
				json.put("updated", entity.getTotal());

			if (entity.getResultType() == 3)
				json.put("deleted", entity.getTotal());
		}

		// Search columns for this import are removed once the save has returned.
		phonebookImportRepository.deleteSearchColumnsForPhonebookImports(importId);

		json.put("message",bundle.getString("phonebook_import_insert_successfully"));

		JSONObject data = new JSONObject();
		data.put("data", json);

		// Cached user, extension, telephone-number, company-authorisation and permission values
		// are cleared after the save, so values cached before the import are not served.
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

	public PhonebookImportService(final IUserService userService,
								  final IPermissionsService permissionsService,
								  final ISettingsCompanyService companyService,
								  final IImportUtilRepository importUtilRepository,
								  final IPermissionsRepository permissionsRepository,
								  final IImportPhonebookRepository phonebookImportRepository,
								  final IImportDuration importDuration) {
		this.userService = userService;
		this.permissionsService = permissionsService;
		this.companyService = companyService;
		this.importUtilRepository = importUtilRepository;
		this.permissionsRepository = permissionsRepository;
		this.phonebookImportRepository = phonebookImportRepository;
		this.importDuration = importDuration;
	}
}
