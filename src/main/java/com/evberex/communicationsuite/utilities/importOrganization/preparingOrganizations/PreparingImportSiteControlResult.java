/*
 * Turns the outcome of a site import check into one localized JSON response for the caller. The
 * single static method reads per-rule lists of rejected rows from the validator entity, plus a
 * database summary row. For each non-empty list or nonzero total it appends a message from the
 * user's messages bundle to a fail, success or warning array. It also gathers raw counts under
 * fixed keys, copies the import id and sets a save_disable flag, which is cleared only when rows
 * were inserted or updated. It needs a current user to be available from ContextManager.
 */
package com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportSiteValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import io.jsonwebtoken.lang.Collections;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

public class PreparingImportSiteControlResult {
	/**
	 * Builds the response in three passes: validator lists become fail messages, then the first
	 * database summary row adds success, warning and further fail messages, and finally everything
	 * is wrapped with counts, import id and the save flag. Message order within each array follows
	 * the order of the checks below.
	 */
	public static JSONObject prepareErrorAsJson(ImportSiteValidatorEntity importSiteValidatorEntity) {
		User user = ContextManager.get().getUser();
		// Message texts come from the messages bundle in the current user's locale, so every
		// string added below is localized for the caller.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		// Each list holds the rows rejected by one validation rule; only its size is reported,
		// never the rows themselves.
		List<TemporaryControlSiteEntity> incorrectEditColumnList = importSiteValidatorEntity.getIncorrectEditColumnList();
		List<TemporaryControlSiteEntity> incorrectWorkHourList = importSiteValidatorEntity.getIncorrectWorkHourList();
		List<TemporaryControlSiteEntity> notFindCompanyList = importSiteValidatorEntity.getNotFindCompanyList();
		List<TemporaryControlSiteEntity> ambiguousCompanyNameList = importSiteValidatorEntity.getAmbiguousCompanyNameList();
		List<TemporaryControlSiteEntity> incorrectTriableWorkList = importSiteValidatorEntity.getIncorrectTriableWorkList();
		List<TemporaryControlSiteEntity> unauthorizedCompanyList = importSiteValidatorEntity.getUnauthorizedCompanyList();
		List<TemporaryControlSiteEntity> incorrectExtensionFormat = importSiteValidatorEntity.getIncorrectExtensionFormat();
		List<TemporaryControlSiteEntity> incorrectExtensionSortFormat = importSiteValidatorEntity.getIncorrectExtensionSortFormat();
		List<TemporaryControlSiteEntity> incorrectPhoneNumberFormat = importSiteValidatorEntity.getIncorrectPhoneNumberFormat();
		List<TemporaryControlSiteEntity> incorrectUndefinedUserGroupFormat = importSiteValidatorEntity.getIncorrectUndefinedUserGroupFormat();
		List<TemporaryControlSiteEntity> incorrectCountryFormat = importSiteValidatorEntity.getIncorrectCountryFormat();
		List<TemporaryControlSiteEntity> incorrectAreaNumberFormat = importSiteValidatorEntity.getIncorrectAreaNumberFormat();
		List<TemporaryControlSiteEntity> missingPbx = importSiteValidatorEntity.getMissingPbx();
		List<TemporaryControlSiteEntity> incorrectTimeoutList = importSiteValidatorEntity.getIncorrectTimeout();
		List<TemporaryControlSiteEntity> incorrectTimeoutOverflowList = importSiteValidatorEntity.getIncorrectTimeoutOverflow();
		List<TemporaryControlSiteEntity> incorrectWorkDaysList = importSiteValidatorEntity.getIncorrectWorkDaysList();
		// Database-side totals; only the first element is ever read.
		List<OrganizationControlResultEntity> resultFromDb = importSiteValidatorEntity.getResultFromDb();

		JSONArray jsonFail = new JSONArray();
		JSONArray jsonSuccess = new JSONArray();
		JSONArray jsonWarning = new JSONArray();
		JSONObject jsonResponse = new JSONObject();
		JSONObject jsonCount = new JSONObject();
		// Starts disabled and is switched off only by a nonzero insert or update total, so a
		// result with only deletes, not-updated rows or errors still reports save_disable as 1.
		boolean saveDisable = true;

		// A null or empty list adds nothing; otherwise the list size fills the message's first
		// placeholder, e.g. three rows with bad names give the
		// site_import_count_have_incorrect_names text with 3.
		if (!CollectionUtils.isEmpty(incorrectEditColumnList)) {
			// The static MessageFormat.format formats the count with the JVM default locale, not
			// the user's, so large counts such as 1234 may get that locale's grouping separator.
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_have_incorrect_names"), incorrectEditColumnList.size()));
		}

		if (!CollectionUtils.isEmpty(incorrectWorkHourList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_have_incorrect_work_hours"), incorrectWorkHourList.size()));
		}
		if (!CollectionUtils.isEmpty(notFindCompanyList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_without_company_name"), notFindCompanyList.size()));
		}
		if (!CollectionUtils.isEmpty(ambiguousCompanyNameList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_have_ambiguous_company_name"), ambiguousCompanyNameList.size()));
		}
		if (!CollectionUtils.isEmpty(incorrectTriableWorkList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_triable_work_fail"), incorrectTriableWorkList.size()));
		}
		if (!CollectionUtils.isEmpty(unauthorizedCompanyList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_undefined_company_name"), unauthorizedCompanyList.size()));
		}
		// From here the emptiness checks use the jjwt Collections helper instead of Spring's
		// CollectionUtils; both are called on the validator lists the same way.
		if (!Collections.isEmpty(incorrectExtensionFormat)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_extension_wrong_format"), incorrectExtensionFormat.size()));
		}
		if (!Collections.isEmpty(incorrectExtensionSortFormat)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_extension_wrong_sort_format"), incorrectExtensionSortFormat.size()));
		}
		// Reads the first database row before the emptiness check further down, so resultFromDb
		// must hold at least one row by the time this method runs; a nonzero not-found count
		// becomes a fail message.
		if (resultFromDb.get(0).getNotFindAnyUpdateRecord() != 0) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_not_find_any_update_record"), resultFromDb.get(0).getNotFindAnyUpdateRecord()));
		}
		if (!Collections.isEmpty(incorrectPhoneNumberFormat)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_phone_wrong_format"), incorrectPhoneNumberFormat.size()));
		}
		if (!Collections.isEmpty(incorrectUndefinedUserGroupFormat)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_undefined_user_wrong_format"), incorrectUndefinedUserGroupFormat.size()));
		}
		if (!Collections.isEmpty(incorrectCountryFormat)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_undefined_country_format"), incorrectCountryFormat.size()));
		}
		if (!Collections.isEmpty(incorrectAreaNumberFormat)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_undefined_area_format"), incorrectAreaNumberFormat.size()));
		}

		if (!Collections.isEmpty(incorrectTimeoutList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_undefined_timeout"), incorrectTimeoutList.size()));
		}
		
		if (!Collections.isEmpty(incorrectTimeoutOverflowList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_timeout_overflow"), incorrectTimeoutOverflowList.size()));
		}
		
		if (!Collections.isEmpty(incorrectWorkDaysList)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_incorrect_work_days"), incorrectWorkDaysList.size()));
		}
		
		if (!Collections.isEmpty(missingPbx)) {
			jsonFail.put(MessageFormat.format(bundle.getString("site_import_missing_pbx"), missingPbx.size()));
		}

		// Every remaining total is checked for null and zero, so a missing or zero total adds
		// neither a message nor a count key.
		if (!Collections.isEmpty(resultFromDb)) {

			// Inserted and updated totals each add a success message and a count key and enable
			// saving; for example inserted 0 and updated 3 give only update_count 3 and
			// save_disable 0.
			if (resultFromDb.get(0).getInsertedTotal() != null && resultFromDb.get(0).getInsertedTotal() != 0) {
				jsonSuccess.put(MessageFormat.format(bundle.getString("site_import_insert_successfully_count"), resultFromDb.get(0).getInsertedTotal()));
				jsonCount.put("insert_count", resultFromDb.get(0).getInsertedTotal());
				saveDisable = false;
			}

			if (resultFromDb.get(0).getUpdatedTotal() != null && resultFromDb.get(0).getUpdatedTotal() != 0) {
				jsonSuccess.put(MessageFormat.format(bundle.getString("site_import_update_successfully_count"), resultFromDb.get(0).getUpdatedTotal()));
				jsonCount.put("update_count", resultFromDb.get(0).getUpdatedTotal());
				saveDisable = false;
			}

			// Deleted and not-updated totals are reported like inserts and updates, but leave
			// saveDisable unchanged.
			if (resultFromDb.get(0).getDeletedTotal() != null && resultFromDb.get(0).getDeletedTotal() != 0) {
				jsonSuccess.put(MessageFormat.format(bundle.getString("site_import_delete_successfully_count"), resultFromDb.get(0).getDeletedTotal()));
				jsonCount.put("delete_count", resultFromDb.get(0).getDeletedTotal());
			}

			if (resultFromDb.get(0).getNotUpdatedTotal() != null && resultFromDb.get(0).getNotUpdatedTotal() != 0) {
				jsonSuccess.put(MessageFormat.format(bundle.getString("site_import_not_update_successfully_count"), resultFromDb.get(0).getNotUpdatedTotal()));
				jsonCount.put("not_update_count", resultFromDb.get(0).getNotUpdatedTotal());
			}

			// The error total is only counted under fail_count; no message is added for it.
			if (resultFromDb.get(0).getErrorTotal() != null && resultFromDb.get(0).getErrorTotal() != 0) {
				jsonCount.put("fail_count", resultFromDb.get(0).getErrorTotal());
			}

			if (resultFromDb.get(0).getExistsInDb() != null && resultFromDb.get(0).getExistsInDb() != 0) {
				// The second placeholder receives the number of success messages built so far,
				// from 0 to 4, so this check must stay after the success checks above.
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_already_exist_on_database"), resultFromDb.get(0).getExistsInDb(), jsonSuccess.length()));
			}

			if (resultFromDb.get(0).getRedundantTotal() != null && resultFromDb.get(0).getRedundantTotal() != 0) {
				// Warning with two placeholders: the total redundant count and the count of
				// redundancies within the file itself.
				jsonWarning.put(MessageFormat.format(bundle.getString("site_import_all_duplicate_property"), resultFromDb.get(0).getRedundantTotal(), resultFromDb.get(0).getRedundantInTheFileTotal()));
			}

			if (resultFromDb.get(0).getConcatCount() != null && resultFromDb.get(0).getConcatCount() != 0) {
				// Uses a key from the personnel import messages; the placeholders are the new
				// concatenated count and its difference from the old one, e.g. new 10 and old 7
				// give 10 and 3.
				jsonWarning.put(MessageFormat.format(bundle.getString("personnel_import_duplicate_property"), resultFromDb.get(0).getConcatCountNew(), resultFromDb.get(0).getConcatCountNew() - resultFromDb.get(0).getConcatCount()));
			}

			if (resultFromDb.get(0).getDuplicateNameTotal() != null && resultFromDb.get(0).getDuplicateNameTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_duplicate_name_at_file"), resultFromDb.get(0).getDuplicateNameTotal()));
			}

			if (resultFromDb.get(0).getDuplicateCodeTotal() != null && resultFromDb.get(0).getDuplicateCodeTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_duplicate_code_at_file"), resultFromDb.get(0).getDuplicateCodeTotal()));
			}

			if (resultFromDb.get(0).getEmptyAreaCode() != null && resultFromDb.get(0).getEmptyAreaCode() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_empty_area_code"), resultFromDb.get(0).getEmptyAreaCode()));
			}

			if (resultFromDb.get(0).getEmptyCountryCode() != null && resultFromDb.get(0).getEmptyCountryCode() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_count_empty_country_code"), resultFromDb.get(0).getEmptyCountryCode()));
			}

			if (resultFromDb.get(0).getUnknownPbxTotal() != null && resultFromDb.get(0).getUnknownPbxTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_unknown_pbx"), resultFromDb.get(0).getUnknownPbxTotal()));
			}

			if (resultFromDb.get(0).getConflictExtensionsTotal() != null && resultFromDb.get(0).getConflictExtensionsTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_conflict_extension"), resultFromDb.get(0).getConflictExtensionsTotal()));
			}

			if (resultFromDb.get(0).getDuplicateTelNumbersTotal() != null && resultFromDb.get(0).getDuplicateTelNumbersTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_duplicate_tel_numbers"), resultFromDb.get(0).getDuplicateTelNumbersTotal()));
			}

			if (resultFromDb.get(0).getExistsTelNumbersTotal() != null && resultFromDb.get(0).getExistsTelNumbersTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_exists_tel_number"), resultFromDb.get(0).getExistsTelNumbersTotal()));
			}

			if (resultFromDb.get(0).getDuplicateExtensionInFileTotal() != null && resultFromDb.get(0).getDuplicateExtensionInFileTotal() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_duplicate_extension_in_the_file"), resultFromDb.get(0).getDuplicateExtensionInFileTotal()));
			}

			// Unlike the checks before it, this total is compared with zero directly, without a
			// null test.
			if (resultFromDb.get(0).getHaveActiveUsers() != 0) {
				jsonFail.put(MessageFormat.format(bundle.getString("site_import_have_active_users"), resultFromDb.get(0).getHaveActiveUsers()));
			}
		}

		// The three message arrays are always present, even when empty, so the caller can read
		// each key without checking for it.
		JSONObject result = new JSONObject();
		result.put("fail", jsonFail);
		result.put("success", jsonSuccess);
		result.put("warning", jsonWarning);

		jsonResponse.put("counts", jsonCount);
		jsonResponse.put("result", result);
		// The import id always comes from the first database row, regardless of which messages
		// were produced.
		jsonResponse.put("import_id", resultFromDb.get(0).getImportId());
		// Sent as 1 or 0 rather than a boolean, with 1 meaning saving stays disabled.
		jsonResponse.put("save_disable", saveDisable ? 1 : 0);
		return jsonResponse;
	}
}
