/*
 * Builds the JSON summary shown after a department import is checked, localized through the
 * messages bundle for the current user. Each non-empty row-level problem list from the validator
 * entity adds one count message to the fail array. The first database result row then adds
 * success, fail and warning messages plus numeric counts. The response carries counts, result with
 * fail, success and warning arrays, the import_id of that row, and save_disable, which drops from
 * 1 to 0 when any insert, update or delete is reported. A user must be set in ContextManager, and
 * the result list must be non-empty, because import_id is read from its first element
 * unconditionally.
 */
package com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportDepartmentValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

public class PreparingImportDepartmentControlResult {

    /**
     * Each message is the bundle pattern for its key formatted with MessageFormat, so {0} and any
     * further placeholders take counts; a missing key makes getString throw
     * MissingResourceException.
     */
    public static JSONObject prepareErrorAsJson(ImportDepartmentValidatorEntity importDepartmentValidatorEntity) {

        User user = ContextManager.get().getUser();
        // The user's locale string becomes the Locale language, with ResourceBundle's usual
        // fallback when no exact bundle exists.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Each list collects the rows that failed one check; only its size is reported, never the
        // rows themselves.
        List<TemporaryControlDepartmentEntity> incorrectEditColumnList=importDepartmentValidatorEntity.getIncorrectEditColumnList();
        List<TemporaryControlDepartmentEntity> incorrectWorkHourList=importDepartmentValidatorEntity.getIncorrectWorkHourList();
        List<TemporaryControlDepartmentEntity> notFindCompanyList=importDepartmentValidatorEntity.getNotFindCompanyList();
        List<TemporaryControlDepartmentEntity> ambiguousCompanyNameList=importDepartmentValidatorEntity.getAmbiguousCompanyNameList();
        List<TemporaryControlDepartmentEntity> triableWorkList=importDepartmentValidatorEntity.getIncorrectTriableWorkList();
        List<TemporaryControlDepartmentEntity> unauthorizedCompanyList=importDepartmentValidatorEntity.getUnauthorizedCompanyList();

        List<TemporaryControlDepartmentEntity> incorrectTimeoutList=importDepartmentValidatorEntity.getIncorrectTimeout();
        List<TemporaryControlDepartmentEntity> incorrectTimeoutOverflowList=importDepartmentValidatorEntity.getIncorrectTimeoutOverflow();
        List<TemporaryControlDepartmentEntity> incorrectWorkDaysList=importDepartmentValidatorEntity.getIncorrectWorkDaysList();

        List<OrganizationControlResultEntity> result=importDepartmentValidatorEntity.getResultFromDb();

        JSONArray errorJsonArray=new JSONArray();
        JSONArray successJsonArray=new JSONArray();
        JSONArray warningJsonArray=new JSONArray();

        JSONObject jsonResponse = new JSONObject();
        JSONObject countJsonObject=new JSONObject();

        int saveDisable=1;

        // The null-and-size guard means null or empty lists add nothing; two rows with bad names
        // add one fail message formatted with 2.
        if (incorrectEditColumnList!=null&&incorrectEditColumnList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_have_incorrect_names"), incorrectEditColumnList.size());
            errorJsonArray.put(message);
        }
        if (incorrectWorkHourList!=null&&incorrectWorkHourList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_have_incorrect_work_hours"), incorrectWorkHourList.size());
            errorJsonArray.put(message);
        }

        if (notFindCompanyList!=null&&notFindCompanyList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_without_company_name"), notFindCompanyList.size());
            errorJsonArray.put(message);
        }
        if (ambiguousCompanyNameList!=null&&ambiguousCompanyNameList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_have_ambiguous_company_name"), ambiguousCompanyNameList.size());
            errorJsonArray.put(message);
        }
        if (triableWorkList!=null&&triableWorkList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_triable_work_fail"), triableWorkList.size());
            errorJsonArray.put(message);
        }
        if (unauthorizedCompanyList!=null&&unauthorizedCompanyList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_undefined_company_name"), unauthorizedCompanyList.size());
            errorJsonArray.put(message);
        }

        // Timeout and timeout-overflow rows are counted separately, each producing its own fail
        // message.
        if (incorrectTimeoutList!=null&&incorrectTimeoutList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_timeout"), incorrectTimeoutList.size());
            errorJsonArray.put(message);
        }
        if (incorrectTimeoutOverflowList!=null&&incorrectTimeoutOverflowList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_timeout_overflow"), incorrectTimeoutOverflowList.size());
            errorJsonArray.put(message);
        }
        if (incorrectWorkDaysList!=null&&incorrectWorkDaysList.size()>0){
            String message= MessageFormat.format(messages.getString("department_import_count_incorrect_work_days"), incorrectWorkDaysList.size());
            errorJsonArray.put(message);
        }

        // Only the first database result row is used, and every total read from it must be
        // non-null because equals(0) is called on it.
        if (!CollectionUtils.isEmpty(result)){
            if (!result.get(0).getInsertedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("department_import_insert_successfully_count"), result.get(0).getInsertedTotal());
                successJsonArray.put(message);
                countJsonObject.put("insert_count",result.get(0).getInsertedTotal());
                saveDisable=0;
            }
            if (!result.get(0).getUpdatedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("department_import_update_successfully_count"), result.get(0).getUpdatedTotal());
                successJsonArray.put(message);
                countJsonObject.put("update_count",result.get(0).getUpdatedTotal());
                saveDisable=0;
            }
            // Unlike the bill-report summary, a nonzero deleted total here also clears
            // save_disable.
            if (!result.get(0).getDeletedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("department_import_delete_successfully_count"), result.get(0).getDeletedTotal());
                successJsonArray.put(message);
                countJsonObject.put("delete_count",result.get(0).getDeletedTotal());
                saveDisable=0;
            }
            // Rows whose update target was not found are reported as failures.
            if (!result.get(0).getNotFindAnyUpdateRecord().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_not_find_any_update_record"), result.get(0).getNotFindAnyUpdateRecord());
                errorJsonArray.put(message);
            }
            // Not-updated rows are listed among successes and counted as not_update_count, but
            // they do not clear save_disable.
            if (!result.get(0).getNotUpdatedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("department_import_not_update_successfully_count"), result.get(0).getNotUpdatedTotal());
                successJsonArray.put(message);
                countJsonObject.put("not_update_count",result.get(0).getNotUpdatedTotal());
            }
            // fail_count is set only from the already-exists total; the other database-side
            // failures below add messages without touching counts.
            if (!result.get(0).getAlreadyExistsTotal().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_count_already_exist_on_database"), result.get(0).getAlreadyExistsTotal());
                errorJsonArray.put(message);
                countJsonObject.put("fail_count",result.get(0).getAlreadyExistsTotal());
            }
            // The pattern gets two arguments: the redundant total, and that total minus the
            // in-file redundant total. With 10 redundant rows, 4 of them redundant within the
            // file, it is formatted with 10 and 6. Both getters are unboxed, so neither may be
            // null.
            if (!result.get(0).getRedundantTotal().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_all_duplicate_property"), result.get(0).getRedundantTotal(),result.get(0).getRedundantTotal()-result.get(0).getRedundantInTheFileTotal());
                warningJsonArray.put(message);
            }
            // Duplicate names and duplicate codes within the file are counted and reported
            // separately.
            if (!result.get(0).getDuplicateNameTotal().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_count_duplicate_name_at_file"), result.get(0).getDuplicateNameTotal());
                errorJsonArray.put(message);
            }
            if (!result.get(0).getDuplicateCodeTotal().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_count_duplicate_code_at_file"), result.get(0).getDuplicateCodeTotal());
                errorJsonArray.put(message);
            }
            if (!result.get(0).getNotFindCode().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_count_not_found_code"), result.get(0).getNotFindCode());
                errorJsonArray.put(message);
            }
            if (!result.get(0).getHaveActiveUsers().equals(0)){
                String message= MessageFormat.format(messages.getString("department_import_have_active_users"), result.get(0).getHaveActiveUsers());
                errorJsonArray.put(message);
            }
        }

        // The result object always contains all three arrays, possibly empty, so each key can be
        // read without a presence check.
        JSONObject resultJson=new JSONObject();
        resultJson.put("fail",errorJsonArray);
        resultJson.put("success",successJsonArray);
        resultJson.put("warning",warningJsonArray);

        jsonResponse.put("counts", countJsonObject);
        jsonResponse.put("result", resultJson);
        // import_id is read from the first result element outside the isEmpty guard, so a null
        // result list throws NullPointerException and an empty one throws
        // IndexOutOfBoundsException.
        jsonResponse.put("import_id", result.get(0).getImportId());
        // save_disable stays 1 unless an insert, update or delete total was nonzero.
        jsonResponse.put("save_disable", saveDisable);
        return jsonResponse;
    }

}
