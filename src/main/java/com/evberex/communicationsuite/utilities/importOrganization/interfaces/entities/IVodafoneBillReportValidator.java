/*
 * Narrows the base validator to a bill-report variant whose two Integer columns are named CLI and
 * bill.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IVodafoneBillReportValidator extends IMainOrganizationValidator {
    Object runValidate(Object billReportList, Integer CLI,Integer bill);
}
