/*
 * Decides whether a department may be deleted and, when the checks pass, deletes it through the
 * repository, returning a map with localized errors and a message, or an empty map otherwise. The
 * checks run in a fixed order, company permission first and then a running import, and the delete
 * call runs only after both pass.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * @implNote This class is used to valid the Department request.
 */
@Service
public class DepartmentRequestValidator {

    private ISettingsDepartmentRepository departmentRepository;
    private IWorkTimeRepository workTimeRepository;

    /**
     * Method for checking delete process
     * @param departmentId {Integer}
     * @param writePermission {Integer}
     * @return {Map<Object, Object>}
     */
    public  Map<Object, Object> checkDeleteProcess(Integer departmentId, Integer writePermission) {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> errors = new HashMap<>();
        ArrayList<String> errorObjectlist = new ArrayList<>();
        // Read before the permission check, so the import state is queried even when that check
        // ends the call.
        boolean isContinue = departmentRepository.doesImportContinue();

        // Applies only when the write permission equals the COMPANY ordinal; the repository then
        // checks the user id against the department, and a failure returns at once under
        // "company_id".
        if(writePermission == PermissionTypeEnums.COMPANY.ordinal()
                && !departmentRepository.controlUserHaveThisCompanyFromDepartmentId(departmentId,user.getUserId().intValue())) {
            errorObjectlist.clear();
            errorObjectlist.add(resourceBundle.getString("User_can_not_has_this_company"));
            errors.put("company_id", errorObjectlist);
            result.put("errors", errors);
            result.put("message", resourceBundle.getString("Message_User_can_not_has_this_company"));
            return result;
        }
        if (isContinue) {
            // This outcome carries a flag and a message but no "errors" entry.
            result.put("continuing_import", true);
            result.put("message",resourceBundle.getString("continuing_import_error"));
            return result;
        }
        // The delete reports its outcome as a code; a null code would throw NullPointerException
        // when the switch unboxes it.
        Integer error = departmentRepository.deleteDepartment(departmentId);

        // Only codes 0 and 2 fill the result; any other code leaves the map empty.
        switch (error) {
            case 0:
                // Department still has users
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("Department_has_user"));
                errors.put("user", errorObjectlist);
                result.put("errors", errors);
                result.put("message",resourceBundle.getString("Message_Department_has_user"));
                break;
            case 2:
                // The shared list is cleared before reuse, and each path fills it at most once.
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("Company_ID_not_exist"));
                errors.put("company_id", errorObjectlist);
                result.put("errors", errors);
                result.put("message",resourceBundle.getString("Message_Company_ID_not_exist"));
                break;
            default:
                break;
        }
        return result;
    }

    public DepartmentRequestValidator(final ISettingsDepartmentRepository departmentRepository,
                                      final IWorkTimeRepository workTimeRepository) {
        this.departmentRepository = departmentRepository;
        this.workTimeRepository = workTimeRepository;
    }

}
