/*
 * Turns the outcome of a bill-report import check into a JSON summary written in the current
 * user's language. Each non-empty row-level problem list from the validator entity adds one count
 * message to the fail array. The first database result row then adds success, fail and warning
 * messages plus numeric counts. The response holds counts, result (with fail, success and warning
 * arrays) and save_disable, which starts at 1 and drops to 0 only when inserted or updated rows
 * are reported. The user is read from ContextManager, so a context with a user must be set before
 * the call.
 */
package com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

public class PreparingImportBillReportControlResult  {

    /**
     * Message patterns come from the messages bundle and are filled by MessageFormat, so
     * placeholder {0} receives a list size or database total; a key absent from the bundle makes
     * getString throw MissingResourceException.
     */
    public static JSONObject prepareErrorAsJson(ImportBillReportValidatorEntity importBillReportValidatorEntity) {

        User user = ContextManager.get().getUser();
        // The user's locale string is passed as the Locale language, and ResourceBundle walks its
        // usual fallback chain when no exact bundle exists.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        List<TemporaryControlBillReportEntity> incorrectGsmNoList=importBillReportValidatorEntity.getIncorrectGsmNoList();
        List<TemporaryControlBillReportEntity> incorrectLineList=importBillReportValidatorEntity.getIncorrectLineTypeList();
        List<TemporaryControlBillReportEntity> incorrectUpdateDateList=importBillReportValidatorEntity.getIncorrectUpdateDateList();
        List<TemporaryControlBillReportEntity> incorrectCostList=importBillReportValidatorEntity.getIncorrectCostList();
        List<TemporaryControlBillReportEntity> incorrectVATList=importBillReportValidatorEntity.getIncorrectVATList();
        List<OrganizationControlResultEntity> result=importBillReportValidatorEntity.getResultFromDb();

        JSONArray errorJsonArray=new JSONArray();
        JSONArray successJsonArray=new JSONArray();
        JSONArray warningJsonArray=new JSONArray();

        JSONObject jsonResponse = new JSONObject();
        JSONObject countJsonObject=new JSONObject();

        // Saving starts disabled, and only a nonzero inserted or updated total clears it; for
        // example, inserted 0, updated 0 and deleted 3 keeps save_disable at 1.
        int saveDisable=1;

        // CollectionUtils.isEmpty is true for null as well as empty lists, so an absent list adds
        // nothing; 4 bad GSM numbers add one message built with 4.
        if (!CollectionUtils.isEmpty(incorrectGsmNoList)){
            String message= MessageFormat.format(messages.getString("bill_report_import_count_incorrect_gsm_no"), incorrectGsmNoList.size());
            errorJsonArray.put(message);
        }
        if (!CollectionUtils.isEmpty(incorrectLineList)){
            String message= MessageFormat.format(messages.getString("bill_report_import_count_incorrect_line_type"), incorrectLineList.size());
            errorJsonArray.put(message);
        }
        if (!CollectionUtils.isEmpty(incorrectUpdateDateList)){
            String message= MessageFormat.format(messages.getString("bill_report_import_count_incorrect_update_date"), incorrectUpdateDateList.size());
            errorJsonArray.put(message);
        }
        if (!CollectionUtils.isEmpty(incorrectCostList)){
            String message= MessageFormat.format(messages.getString("bill_report_import_count_incorrect_cost"), incorrectCostList.size());
            errorJsonArray.put(message);
        }

        if (!CollectionUtils.isEmpty(incorrectVATList)){
            String message= MessageFormat.format(messages.getString("bill_report_import_count_incorrect_vat"), incorrectVATList.size());
            errorJsonArray.put(message);
        }

        // Only the first database result row is read; any further rows are ignored.
        if (!CollectionUtils.isEmpty(result)){
            // Totals are compared with equals(0), so each must be non-null; a null total throws
            // NullPointerException instead of counting as zero.
            if (!result.get(0).getInsertedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("bill_report_import_insert_successfully_count"), result.get(0).getInsertedTotal());
                successJsonArray.put(message);
                countJsonObject.put("insert_count",result.get(0).getInsertedTotal());
                saveDisable=0;
            }
            if (!result.get(0).getUpdatedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("bill_report_import_update_successfully_count"), result.get(0).getUpdatedTotal());
                successJsonArray.put(message);
                countJsonObject.put("update_count",result.get(0).getUpdatedTotal());
                saveDisable=0;
            }
            if (!result.get(0).getDeletedTotal().equals(0)){

                String message= MessageFormat.format(messages.getString("bill_report_import_delete_successfully_count"), result.get(0).getDeletedTotal());
                successJsonArray.put(message);
                countJsonObject.put("delete_count",result.get(0).getDeletedTotal());
            }
            // Failed rows only set fail_count; no message is added for them.
            if (!result.get(0).getErrorTotal().equals(0)){
                countJsonObject.put("fail_count",result.get(0).getErrorTotal());
            }
            // Rows already present in a line are reported as failures, while company mismatches
            // below only warn and leave saving unaffected.
            if (!result.get(0).getAlreadyExistsInLine().equals(0)){
                String message= MessageFormat.format(messages.getString("bill_report_import_already_exists_line"), result.get(0).getAlreadyExistsInLine());
                errorJsonArray.put(message);
            }
            if (!result.get(0).getCompanyMismatch().equals(0)){
                String message= MessageFormat.format(messages.getString("bill_report_import_company_mismatch"), result.get(0).getCompanyMismatch());
                warningJsonArray.put(message);
            }
        }

        JSONObject resultJson=new JSONObject();
        resultJson.put("fail",errorJsonArray);
        resultJson.put("success",successJsonArray);
        resultJson.put("warning",warningJsonArray);

        jsonResponse.put("counts", countJsonObject);
        jsonResponse.put("result", resultJson);
        jsonResponse.put("save_disable", saveDisable);
        return jsonResponse;
    }
}
