/*
 * Base validator contract: checks an untyped list against two Integer column arguments.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface IMainOrganizationValidator {
    Object runValidate(Object list, Integer firstStableColumn, Integer secondStableColumn);
}
