/*
 * Returns an IMainOrganizationValidator chosen by a class token; implementations decide the
 * mapping.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces;

import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IMainOrganizationValidator;

public interface IImportFactory {
    IMainOrganizationValidator getValidator(Class<?> classt);
}
