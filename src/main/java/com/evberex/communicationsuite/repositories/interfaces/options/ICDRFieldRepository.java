/*
 * Declares one parameterless lookup that returns a list of CDRField models.
 */
package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.CDRField;

import java.util.List;

public interface ICDRFieldRepository {

    List<CDRField> findAll();

}
