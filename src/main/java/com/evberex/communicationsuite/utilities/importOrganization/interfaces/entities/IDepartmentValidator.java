/*
 * Narrows the base validator to departments, naming its two Integer columns department name and
 * code.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IDepartmentValidator extends IMainOrganizationValidator {

    Object runValidate(Object departmentList, Integer departmentNameField, Integer departmentCodeField);
}
