/*
 * Validates untyped data between a start and end row for a class type.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces;

public interface IRunImportValidator {

    Object runValid(Class<?> classType, Object dataList, Integer startRow, Integer endRow);
}
