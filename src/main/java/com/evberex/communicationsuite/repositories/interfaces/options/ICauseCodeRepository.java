/*
 * Declares one parameterless method that returns a list of CauseCode option models.
 */
package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.CauseCode;

import java.util.List;

public interface ICauseCodeRepository {
    List<CauseCode> findAll();
}
