/*
 * Narrows the base validator to package usage, naming its two Integer columns title and GSM
 * number.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IPackageUsageValidator  extends IMainOrganizationValidator {

    Object runValidate(Object packageUsageList, Integer titleFieldName, Integer gsmNoFileName);
}
