/*
 * Narrows the base validator to usage reports, naming its Integer columns area code and GSM
 * number.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IUsageReportValidator  extends IMainOrganizationValidator {
    Object runValidate(Object usageList, Integer areaCodeField, Integer gsmNoField);
}
