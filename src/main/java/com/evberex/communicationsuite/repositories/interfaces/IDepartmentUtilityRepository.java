/*
 * Declares two lookups by Integer department id, one returning a Long and one a String.
 */
package com.evberex.communicationsuite.repositories.interfaces;

public interface IDepartmentUtilityRepository {
    Long getCompanyIdOfDepartment(Integer departmentId);

    String getDepartmentName(Integer departmentId);
}
