/*
 * Narrows the base validator to personnel, naming its Integer columns id and GSM number.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IPersonnelValidator  extends IMainOrganizationValidator {

    Object runValidate(Object personnelList, Integer idField, Integer gsmNoField);
}
