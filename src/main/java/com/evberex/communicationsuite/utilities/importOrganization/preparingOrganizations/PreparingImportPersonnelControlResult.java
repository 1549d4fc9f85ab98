/*
 * Builds a localized JSON summary of a personnel import check from an
 * ImportPersonnelValidatorEntity. It reads two sources in order: first the row lists found invalid
 * while validating the file, then the counters in the first database control-result row. Each
 * nonzero count becomes a message from the "messages" bundle in the current user's locale, placed
 * in a fail, success or warning array. Insert, update, delete, not-updated and error totals are
 * also copied as raw numbers under "counts". A save_disable flag is cleared only when rows were
 * inserted or updated. A user must be set in ContextManager before the call, because the locale
 * comes from that user.
 */
package com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportPersonnelValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPersonnelEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

/**
 * Stateless holder for a single static method; it has no fields, so concurrent calls share nothing
 * but the bundle cache of ResourceBundle.
 */
public class PreparingImportPersonnelControlResult {

    /**
     * Returns an object shaped as {"counts": {...}, "result": {"fail": [...], "success": [...],
     * "warning": [...]}, "save_disable": 0 or 1}. Within each array, messages appear in the order
     * the checks below run, so file-validation failures always come before database failures.
     */
    public static JSONObject prepareErrorAsJson(ImportPersonnelValidatorEntity importPersonnelValidatorEntity) {

        // The user's locale string is passed to new Locale as a language, and getBundle falls back
        // through the usual bundle lookup chain. If no bundle named "messages" is found, getBundle
        // throws MissingResourceException. A key absent from the resolved bundle makes
        // rb.getString throw the same exception, so every key used below must exist in every
        // shipped messages file.
        User user = ContextManager.get().getUser();
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Each list holds the rows that failed one in-memory check. Only its size is reported,
        // never the rows themselves. CollectionUtils.isEmpty treats null like an empty list, so a
        // check that produced no list simply adds no message.
        List<TemporaryControlPersonnelEntity> unauthorizedCompanyList = importPersonnelValidatorEntity.getUnauthorizedCompanyList();
        List<TemporaryControlPersonnelEntity> notFindCompanyList = importPersonnelValidatorEntity.getNotFindCompanyList();
        List<TemporaryControlPersonnelEntity> ambiguousCompanyNameList = importPersonnelValidatorEntity.getAmbiguousCompanyNameList();
        List<TemporaryControlPersonnelEntity> incorrectHomePhoneNumberFormat = importPersonnelValidatorEntity.getIncorrectHomePhoneNumberFormat();
        List<TemporaryControlPersonnelEntity> incorrectMobilePhoneNumberFormat = importPersonnelValidatorEntity.getIncorrectMobilePhoneNumberFormat();
        List<TemporaryControlPersonnelEntity> incorrectOfficePhoneNumberFormat = importPersonnelValidatorEntity.getIncorrectOfficePhoneNumberFormat();
        List<TemporaryControlPersonnelEntity> incorrectOthersPhoneNumberFormat = importPersonnelValidatorEntity.getIncorrectOthersPhoneNumberFormat();
        List<TemporaryControlPersonnelEntity> incorrectDirectPhoneNumberFormat = importPersonnelValidatorEntity.getIncorrectDirectPhoneNumberFormat();
        List<TemporaryControlPersonnelEntity> incorrectEmail = importPersonnelValidatorEntity.getIncorrectEmail();
        List<TemporaryControlPersonnelEntity> incorrectUpdateDateList = importPersonnelValidatorEntity.getIncorrectUpdateDateList();
        // Only element 0 of this list is ever read; any further rows are ignored. When the list is
        // null or empty, the whole database section is skipped, leaving success, warning and
        // counts empty and save_disable at 1.
        List<OrganizationControlResultEntity> resultFromDb = importPersonnelValidatorEntity.getResultFromDb();

        JSONArray jsonFail = new JSONArray();
        JSONArray jsonSuccess = new JSONArray();
        JSONArray jsonWarning = new JSONArray();
        JSONObject jsonResponse = new JSONObject();
        // Gets a key only for a counter that is nonzero, so a reader of "counts" must treat a
        // missing key as zero rather than expect every key to be present.
        JSONObject jsonCount = new JSONObject();
        // saving stays disabled unless something is inserted or updated
        int saveDisable = 1;

        // Each pattern receives the list size as argument {0}; for example, 3 unauthorized rows
        // fill {0} with 3. The static MessageFormat.format formats that number with the JVM's
        // default format locale, not the user's locale, and a single quote in a bundle pattern
        // acts as a quoting character.
        if (!CollectionUtils.isEmpty(unauthorizedCompanyList)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_undefined_company_name"), unauthorizedCompanyList.size()));
        }
        if (!CollectionUtils.isEmpty(notFindCompanyList)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_without_company_name"), notFindCompanyList.size()));
        }
        if (!CollectionUtils.isEmpty(ambiguousCompanyNameList)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_have_ambiguous_company_name"), ambiguousCompanyNameList.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectHomePhoneNumberFormat)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_incorrect_home_phone"), incorrectHomePhoneNumberFormat.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectMobilePhoneNumberFormat)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_incorrect_mobile_phone"), incorrectMobilePhoneNumberFormat.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectOfficePhoneNumberFormat)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_incorrect_office_phone"), incorrectOfficePhoneNumberFormat.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectOthersPhoneNumberFormat)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_incorrect_others_phone"), incorrectOthersPhoneNumberFormat.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectDirectPhoneNumberFormat)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_incorrect_direct_phone"), incorrectDirectPhoneNumberFormat.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectEmail)) {
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_incorrect_email"), incorrectEmail.size()));
        }
        if (!CollectionUtils.isEmpty(incorrectUpdateDateList)) {
            // The update-date check is the last file-level validation; everything after this point
            // comes from the database result row.
            jsonFail.put(MessageFormat.format(rb.getString("personnel_import_incorrect_update_date"), incorrectUpdateDateList.size()));
        }

        // A zero counter means that check found nothing, so no message is added. Each nonzero
        // counter adds exactly one entry.
        if (!CollectionUtils.isEmpty(resultFromDb)) {
            // The inserted total is used twice: as {0} in the success text and as the numeric
            // insert_count that callers can read without parsing text.
            if (resultFromDb.get(0).getInsertedTotal() != 0) {
                jsonSuccess.put(MessageFormat.format(rb.getString("personnel_import_insert_successfully_count"), resultFromDb.get(0).getInsertedTotal()));
                jsonCount.put("insert_count", resultFromDb.get(0).getInsertedTotal());

                // Only inserts and updates enable saving. Deleted and not-updated totals further
                // down are reported, but leave save_disable as it was.
                saveDisable = 0;
            }
            if (resultFromDb.get(0).getUpdatedTotal() != 0) {
                jsonSuccess.put(MessageFormat.format(rb.getString("personnel_import_update_successfully_count"), resultFromDb.get(0).getUpdatedTotal()));
                jsonCount.put("update_count", resultFromDb.get(0).getUpdatedTotal());

                saveDisable = 0;
            }
            if (resultFromDb.get(0).getDeletedTotal() != 0) {
                jsonSuccess.put(MessageFormat.format(rb.getString("personnel_import_delete_successfully_count"), resultFromDb.get(0).getDeletedTotal()));
                jsonCount.put("delete_count", resultFromDb.get(0).getDeletedTotal());
            }
            // A not-updated total counts as a success message, not a failure, and it also goes
            // into counts under not_update_count.
            if (resultFromDb.get(0).getNotUpdatedTotal() != 0) {
                jsonSuccess.put(MessageFormat.format(rb.getString("personnel_import_not_update_successfully_count"), resultFromDb.get(0).getNotUpdatedTotal()));
                jsonCount.put("not_update_count", resultFromDb.get(0).getNotUpdatedTotal());
            }
            // The error total appears only as the raw fail_count; no text message is added for it.
            // The specific causes are reported as individual fail entries below.
            if (resultFromDb.get(0).getErrorTotal() != 0) {
                jsonCount.put("fail_count", resultFromDb.get(0).getErrorTotal());
            }
            // This pattern takes two arguments: {0} is the redundant total and {1} is the
            // redundant-in-file total. The second value is passed even when it is zero, because
            // only the first one controls whether the warning appears.
            if (resultFromDb.get(0).getRedundantTotal() != 0) {
                jsonWarning.put(MessageFormat.format(rb.getString("personnel_import_all_duplicate_property"), resultFromDb.get(0).getRedundantTotal(),
                        resultFromDb.get(0).getRedundantInTheFileTotal()));
            }
            // The concat count is checked for null before it is compared. The warning fills {0}
            // with the sum of the existing and new concat counts and {1} with the existing count
            // alone. For example, 4 and 2 give {0}=6 and {1}=4. A nonzero new count with an
            // existing count of zero adds no warning.
            if (resultFromDb.get(0).getConcatCount() != null && resultFromDb.get(0).getConcatCount() != 0) {
                jsonWarning.put(MessageFormat.format(rb.getString("personnel_import_duplicate_property"), resultFromDb.get(0).getConcatCount() + resultFromDb.get(0).getConcatCountNew(), resultFromDb.get(0).getConcatCount()));
            }
            // From here on, every nonzero database counter adds one fail entry with the counter as
            // {0}. The same key and argument pattern repeats through the end of the block, so a
            // new check needs only a getter, a bundle key and another branch in this sequence.
            if (resultFromDb.get(0).getUnregisteredSite() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_unregistered_site"), resultFromDb.get(0).getUnregisteredSite()));
            }
            if (resultFromDb.get(0).getExistsInDb() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_count_already_exist_on_database"), resultFromDb.get(0).getExistsInDb()));
            }
            if (resultFromDb.get(0).getUnregisteredDepartment() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_unregistered_department"), resultFromDb.get(0).getUnregisteredDepartment()));
            }
            if (resultFromDb.get(0).getNotFindAnyUpdateRecord() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_not_find_any_update_record"), resultFromDb.get(0).getNotFindAnyUpdateRecord()));
            }
            // The getter and the bundle key are named differently, and each is used as it stands.
            // The text shown comes entirely from the bundle entry.
            if (resultFromDb.get(0).getMustUpdateDueToManuelImport() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_must_not_update_due_to_manuel_import"), resultFromDb.get(0).getMustUpdateDueToManuelImport()));
            }
            if (resultFromDb.get(0).getMustUpdateDueToDifferentJobId() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_must_not_update_due_to_different_job_id"), resultFromDb.get(0).getMustUpdateDueToDifferentJobId()));
            }
            if (resultFromDb.get(0).getDuplicateTelNumberInTheFile() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_telnumber_in_the_file"), resultFromDb.get(0).getDuplicateTelNumberInTheFile()));
            }
            if (resultFromDb.get(0).getEmptyUserNameAndProfileName() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_empty_user_name_and_profile_name"), resultFromDb.get(0).getEmptyUserNameAndProfileName()));
            }
            if (resultFromDb.get(0).getUnknownProfileName() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_unknown_profile_name"), resultFromDb.get(0).getUnknownProfileName()));
            }
            if (resultFromDb.get(0).getDifferentOrganizations() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_different_organizations"), resultFromDb.get(0).getDifferentOrganizations()));
            }
            // Duplicates are checked on two levels: within the uploaded file and against rows
            // already in the database. This applies to employee record number, first name, user
            // name and email. Each level has its own counter and its own message.
            if (resultFromDb.get(0).getDuplicateEmployeeRecordNumberSameCompanyInTheFile() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_employee_number_same_company"), resultFromDb.get(0).getDuplicateEmployeeRecordNumberSameCompanyInTheFile()));
            }
            if (resultFromDb.get(0).getDuplicateEmployeeRecordNumberInDb() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_employee_record_number_in_db"), resultFromDb.get(0).getDuplicateEmployeeRecordNumberInDb()));
            }
            if (resultFromDb.get(0).getDuplicateFirstNameSameCompanyInTheFile() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_first_name_company_in_the_file"), resultFromDb.get(0).getDuplicateFirstNameSameCompanyInTheFile()));
            }
            if (resultFromDb.get(0).getDuplicateFirstNameInDb() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_first_name_in_db"), resultFromDb.get(0).getDuplicateFirstNameInDb()));
            }
            if (resultFromDb.get(0).getEmptyUserName() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_empty_user_name"), resultFromDb.get(0).getEmptyUserName()));
            }
            if (resultFromDb.get(0).getDuplicateUsrNameInTheFile() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_user_name_in_the_file"), resultFromDb.get(0).getDuplicateUsrNameInTheFile()));
            }
            if (resultFromDb.get(0).getDuplicateUserNameInDb() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_user_name_in_db"), resultFromDb.get(0).getDuplicateUserNameInDb()));
            }
            if (resultFromDb.get(0).getEmptyDepartmentName() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_empty_department_name"), resultFromDb.get(0).getEmptyDepartmentName()));
            }
            if (resultFromDb.get(0).getEmptySiteName() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_empty_site_name"), resultFromDb.get(0).getEmptySiteName()));
            }
            if (resultFromDb.get(0).getDuplicateEmailInDb() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_email_in_db"), resultFromDb.get(0).getDuplicateEmailInDb()));
            }
            if (resultFromDb.get(0).getDuplicateEmailInTheFile() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_duplicate_email_in_the_file"), resultFromDb.get(0).getDuplicateEmailInTheFile()));
            }
            if (resultFromDb.get(0).getTooMuchExistFirstNameInDb() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_too_much_exist_first_name_in_db"), resultFromDb.get(0).getTooMuchExistFirstNameInDb()));
            }
            if (resultFromDb.get(0).getIncorrectLocale() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_incorrect_locale"), resultFromDb.get(0).getIncorrectLocale()));
            }
            if (resultFromDb.get(0).getUnknownBossUserName() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_incorrect_boss"), resultFromDb.get(0).getUnknownBossUserName()));
            }
            // Extension and phone conflicts are reported per phone kind (extension, home, private,
            // business, direct, other). A row with several conflicts is therefore counted under
            // each matching kind.
            if (resultFromDb.get(0).getConflictExtensionsTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_extension"), resultFromDb.get(0).getConflictExtensionsTotal()));
            }
            if (resultFromDb.get(0).getDuplicateExtensionInFileTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_extension_in_file"), resultFromDb.get(0).getDuplicateExtensionInFileTotal()));
            }
            if (resultFromDb.get(0).getExistsHomePhoneTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_home_phone"), resultFromDb.get(0).getExistsHomePhoneTotal()));
            }
            if (resultFromDb.get(0).getExistsPrivatePhoneTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_private_phone"), resultFromDb.get(0).getExistsPrivatePhoneTotal()));
            }
            if (resultFromDb.get(0).getExistsBusinessPhoneTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_business_phone"), resultFromDb.get(0).getExistsBusinessPhoneTotal()));
            }
            if (resultFromDb.get(0).getUserCreatedSystemMustMoveToTheUser() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_user_created_by_system_must_moved_to_the_normal_user"), resultFromDb.get(0).getUserCreatedSystemMustMoveToTheUser()));
            }
            if (resultFromDb.get(0).getExistsDirectPhoneTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_direct_phone"), resultFromDb.get(0).getExistsDirectPhoneTotal()));
            }
            if (resultFromDb.get(0).getExistsOtherPhoneTotal() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_conflict_other_phone"), resultFromDb.get(0).getExistsOtherPhoneTotal()));
            }
            if (resultFromDb.get(0).getInvalidGsmCompany() != 0) {
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_invalid_gsm_company"), resultFromDb.get(0).getInvalidGsmCompany()));
            }
            // These last three checks concern user type, hunt group, and hunt-group uploads that
            // lack extensions. Like the others, each adds one fail entry with its count as {0}.
            if(resultFromDb.get(0).getInvalidUserType() != 0){
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_invalid_usertype"), resultFromDb.get(0).getInvalidUserType()));
            }
            if(resultFromDb.get(0).getInvalidHuntGroup() != 0){
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_invalid_hunt_group"), resultFromDb.get(0).getInvalidHuntGroup()));
            }
            if(resultFromDb.get(0).getExtensionsAreMandatoryWhileUploadingHuntGroup() != 0){
                jsonFail.put(MessageFormat.format(rb.getString("personnel_import_extensions_are_mandatory_while_uploading_hunt_group"), resultFromDb.get(0).getExtensionsAreMandatoryWhileUploadingHuntGroup()));
            }
        }

        // All three arrays are always attached, even when empty, so a consumer can iterate fail,
        // success and warning without checking whether they exist.
        JSONObject result = new JSONObject();
        result.put("fail", jsonFail);
        result.put("success", jsonSuccess);
        result.put("warning", jsonWarning);

        jsonResponse.put("counts", jsonCount);
        jsonResponse.put("result", result);
        // The flag is sent as the integer 0 or 1, not as a boolean; it is 1 unless an insert or
        // update total above was nonzero.
        jsonResponse.put("save_disable", saveDisable);

        // A new JSONObject tree is built on every call, so callers may modify the returned object
        // freely.
        return jsonResponse;
    }
}
