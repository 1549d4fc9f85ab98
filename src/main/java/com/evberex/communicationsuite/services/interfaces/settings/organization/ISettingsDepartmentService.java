package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.users.User;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Cached authorized departments can be cleared per user or for all users, matching the company and
 * site services.
 */
public interface ISettingsDepartmentService {
    /**
     * Get Department By Id
     */
    Map<String, Object> getDepartmentById(Integer departmentId) throws UnprocessableEntityException;

    /**
     * Unlike findAllAndNestedFilters, this takes no advanced-filter flag. Both are scoped by
     * companyId.
     */
    OrganizationFilterResponse findAll(Integer companyId, OrganizationFilterRequest request);

    OrganizationFilterResponse findAllAndNestedFilters(Integer companyId, OrganizationFilterRequest request, boolean forAdvanceFilter);

    /*Get authorized departments for users*/
    List<Integer> getUserAuthorizedDepartments(User user);

    /**
     * The access code is passed twice, as an Integer and as a String. Both must name the same
     * department.
     */
    Map<String, Object> updateDepartment(DepartmentEntity department, Integer access_code, String accessCodeString);

    /**
     * The department id is a primitive int and cannot be null. The company id is passed as a
     * String.
     */
    Map<String, Object> getSingleDepartment(int departmentId, String companyId);
    /* Add a department */
    Map<String, Object> addNewDepartment(HttpServletRequest request, DepartmentEntity depatment);

    /* Delete a department */
    void deleteDepartment(HttpServletRequest request, int access_code, Integer userId) throws UnprocessableEntityException;

    /**
     * Deletes the cached authorized departments of all users
     */
    void deleteAllUserAuthorisedDepartmentCacheValues();

    /**
     * Deletes the cached authorized departments of the given user
     *
     * @param userId - id of the user whose cache values are deleted
     */
    void deleteUserAuthorisedDepartmentCacheValues(Integer userId);

    /**
     * The export is built in memory as a ByteArrayOutputStream, so its size grows with the
     * department list.
     */
    ByteArrayOutputStream getExportList(User authenticatedUser) throws UnprocessableEntityException;
}
