/*
 * Hands an import validation to the validator that importFactory returns for the given class,
 * passing data, column index and progress type through and returning its result unchanged; the
 * factory comes through the constructor.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IImportFactory;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.IRunImportValidator;

import org.springframework.stereotype.Service;

@Service
public class RunValidator implements IRunImportValidator {

    private IImportFactory importFactory;
    @Override
    public Object runValid(Class<?> clazz, Object obj, Integer indexColumn, Integer progressType) {
        return importFactory.getValidator(clazz).runValidate(obj, indexColumn, progressType);
    }

    public RunValidator(final IImportFactory importFactory) {
        this.importFactory = importFactory;
    }
}
