/*
 * Narrows the base validator to a usage-report variant whose Integer columns are named area code
 * and GSM number.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IVodafoneUsageReportValidator  extends IMainOrganizationValidator {
    Object runValidate(Object list, Integer areaCode, Integer gsmNo);
}
