/*
 * Narrows the base validator to bill reports, naming its two Integer columns GSM number and title.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IBillReportValidator extends IMainOrganizationValidator {

    Object runValidate(Object billReportList, Integer gsmNoFieldName, Integer titleFieldName);
}
