/*
 * Declares department reads, access checks, creation, update, deletion, export listing and
 * import-progress flags. updateDepartment, nullAndConflictDataControl and specialColumnNullControl
 * each return a Map<String, Object> and take a ResourceBundle. The last two also take an earlier
 * map as input, so their results can be passed along in sequence: an existence-control map goes
 * into nullAndConflictDataControl, and its result goes into specialColumnNullControl, together
 * with a type string.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.settings.Company;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public interface ISettingsDepartmentRepository {
    DepartmentEntity getDepartmentById(Integer departmentId);

    List<DepartmentEntity> getDepartments(Integer userId, Integer companyId, OrganizationFilterRequest organizationFilterRequest);

    boolean companyHasDepartment(Integer organization);

    void changeCompanyName(Company company, Integer userId);

    List<Integer> getUserAuthorizedDepartments(Integer managerId);

    List<Integer> getUserAuthorizedDepartmentsNegative(Integer managerId);

    List<Integer> getUserDefaultDepartments(Integer managerId);

    String getDepartmentNameById(Integer departmentId);

    DepartmentEntity getDepartmentByUserId(Integer userId);

    Map<String, Object> updateDepartment(DepartmentEntity department, Integer adminUserId, Integer companyId, long departmentId, ResourceBundle language);

    boolean isDepartmentExist(int departmentId);

    DepartmentEntity getSingleDepartment(int departmentId);

    /**
     * This method and controlUserHaveThisCompanyFromDepartmentId have identical signatures (an
     * Integer user id and a primitive long named companyId), so swapping one for the other still
     * compiles; choose by method name.
     */
    boolean controlUserHaveThisCompanyFromCompanyId(Integer userId, long companyId);

    Map<String, Object> nullAndConflictDataControl(DepartmentEntity department, Map<String, Object> departmentExistenceControl, ResourceBundle language);

    Map<String, Object> specialColumnNullControl(DepartmentEntity department, Map<String, Object> nullAndConflictDataControl, ResourceBundle language, String type);

    boolean addNewDepartment(DepartmentEntity department);

    Integer getDepartmentIDByDepartmentName(String departmentName);

    boolean controlUserHaveThisCompanyFromDepartmentId(Integer userId, long companyId);

    /**
     * deleteDepartment returns an int, while addNewDepartment returns a boolean.
     */
    int deleteDepartment(Integer departmentId);

    /**
     * Both import flags return a boxed Boolean, so a null result throws NullPointerException if it
     * is unboxed in a condition; the second flag also takes a company id.
     */
    Boolean doesImportContinue();

    Boolean doesCompanyImportContinue(Integer companyId);

    List<DepartmentEntity> getExportList(Integer userId, Integer companyId);
}
