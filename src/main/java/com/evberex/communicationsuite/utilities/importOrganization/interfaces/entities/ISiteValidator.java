/*
 * Narrows the base validator to sites, naming its Integer columns site name and code.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities;

public interface ISiteValidator  extends IMainOrganizationValidator{

    Object runValidate(Object siteList, Integer siteNameField, Integer siteCodeField);
}
